/*
 * Moves a fitted face mesh along a morphable-model coefficient direction and turns each vertex's
 * 2D image displacement into dense warp fields used to warp the subject photo. Both directions are
 * rendered: forward (manipulated minus original) and backward (original minus manipulated). The
 * backward field is filled out by push-pull and Poisson extrapolation, and each result warps a
 * padded copy of the image. Warped images, colour plots of the fields, a locally relative forward
 * field and a mean-model rendering are written to /tmp, all in order during object initialisation.
 */
package faces.apps

import java.io.File

import faces.color.{ColorSpaceOperations, RGBA}
import faces.image.{AccessMode, PixelImage, PixelImageIO, PixelImageOperations}
import faces.image.PixelImageConversion._
import faces.manipulation.FaceManipulation
import faces.mesh.{GravisMeshIO, VertexColorMesh3D}
import faces.momo.{MoMo, MoMoCoefficients}
import faces.parameters.ParametricRenderer
import faces.parameters.io.{RenderParameterJSONFormatV2, RenderParametersIO}
import faces.utils.Utilities._
import faces.warp.{ImageWarper, PoissonExtrapolator, PushPullExtrpolator, WarpFieldVisualizer}
import scalismo.geometry.{Point, Vector, _2D}
import scalismo.mesh.SurfacePointProperty

object ManipulationPlayground extends App {

  // Has to run before MoMo.load and the other scalismo calls, which rely on the native setup it
  // performs.
  scalismo.initialize()

  val originalImage = PixelImageIO.read[RGBA](new File("/home/user/work/manipulation/pipeline/images/processed/subject/subject.png")).get
  val renderParameter = RenderParametersIO.fromFile(new File("/home/user/work/manipulation/pipeline/images/processed/subject/subject.rps")).get
  val vectorParameters = RenderParametersIO.fromFileWithPath(new File("/home/user/work/manipulation/pipeline/vectors-linsvm/vertrauenswuerdig.rps"), "morphableModel")(RenderParameterJSONFormatV2.readMoMoInstance).get
  /**
   * Only the shape and colour coefficients of the loaded instance are kept; they serve as the
   * manipulation direction.
   */
  val vector = MoMoCoefficients(vectorParameters.coefficients.shape, vectorParameters.coefficients.color)

  val scale = 4.0f

  val modelPath = "/export/faces/model/model2012.2/statismo-0.9/model2012-bfm-l7-rms.h5"

  println(s"modelURI: ${vectorParameters.modelURI}")

  println(s"loading model ${modelPath}")
  val model = time(s"loading MoMo (${modelPath})") {
    MoMo.load(new File(modelPath)).get
  }

  val meshPath = "/home/user/work/manipulation/pipeline/images/processed/subject/subject_bfm.msh.gz"
  val mshMesh = time(s"loading Mesh (${meshPath})") {
    GravisMeshIO.readMSHMesh(new File(meshPath)).get
  }
  /**
   * Averages the mesh's vertex colours onto its points with RGBA interpolation, giving one colour
   * per point.
   */
  val mesh = VertexColorMesh3D(mshMesh.triangleMesh, SurfacePointProperty.averagedPointProperty(mshMesh.triangulation, mshMesh.getVertexColor.get)(RGBA.RGBAInterpolator))

  val manipulatedMesh = time("manipulation of mesh") {
    // The same factor scales the step along the direction for both shape and colour.
    FaceManipulation.manipulateColorMesh(mesh, model, vector, scale, scale)
  }

  /**
   * Projects each vertex with the render transform and drops depth; vertex order is kept, so the
   * zips below pair each vertex with its own moved copy.
   */
  val points2DOriginal = mesh.shape.pointSet.points.map(p => renderParameter.renderTransform(p)).map(p => Point(p.x, p.y)).toIndexedSeq
  val points2DManipulated = manipulatedMesh.shape.pointSet.points.map(p => renderParameter.renderTransform(p)).map(p => Point(p.x, p.y)).toIndexedSeq

  val warpListFF = (points2DOriginal zip points2DManipulated).map({ case (o, m) => (m - o) })
  /**
   * For example, a vertex projected to (100,50) that moves to (104,50) gives (4,0) in the forward
   * list and (-4,0) here.
   */
  val warpList = (points2DOriginal zip points2DManipulated).map({ case (o, m) => (o - m) })

  /**
   * Interpolates the per-vertex vectors across the rendered face; the buffer holds Options, so
   * pixels the face does not cover stay empty.
   */
  val warpFieldFF = ParametricRenderer.renderPropertyImage(renderParameter, mesh.shape, SurfacePointProperty(mesh.shape.triangulation, warpListFF)).buffer
  val warpField = ParametricRenderer.renderPropertyImage(renderParameter, mesh.shape, SurfacePointProperty(mesh.shape.triangulation, warpList)).buffer

  val warpFieldSmoothPP = time("push-pull warp field") {
    PushPullExtrpolator(1)(warpField)
  }
  val warpFieldSmooth = time("smoothing warp field") {
    PoissonExtrapolator()(warpField)
  }

  /**
   * Samples that fall outside the image read as transparent white instead of failing.
   */
  val paddedImage = originalImage.withAccessMode(AccessMode.Padded(RGBA.WhiteTransparent))

  val warpedImagePP = ImageWarper.warpImage(paddedImage, warpFieldSmoothPP).buffer
  val warpedImage = time("warping image") {
    ImageWarper.warpImage(paddedImage, warpFieldSmooth).buffer
  }

  PixelImageIO.write(originalImage, new File("/tmp/warpedImage-original.png")).get
  PixelImageIO.write(warpedImagePP, new File("/tmp/warpedImage-pp.png")).get
  PixelImageIO.write(warpedImage, new File("/tmp/warpedImage-mg.png")).get

  PixelImageIO.write(WarpFieldVisualizer.renderWarpFieldColor(warpFieldSmooth), new File("/tmp/warpField-mg.png")).get
  PixelImageIO.write(WarpFieldVisualizer.renderWarpFieldColor(warpFieldSmoothPP), new File("/tmp/warpField-pp.png")).get
  PixelImageIO.write(WarpFieldVisualizer.renderWarpFieldColor(warpFieldFF.map(_.getOrElse(Vector.zeros[_2D]))), new File("/tmp/warpField-ff.png")).get

  // make relative warp field
  val wf = warpFieldFF.buffer
  /**
   * Averages the optional field over an 8-level pyramid, with the option colour space handling
   * empty pixels.
   */
  val wfAveraged = PixelImageOperations.pyramidAverage(wf, 8)(ColorSpaceOperations.optionSpace(ColorSpaceOperations.vecColorSpaceND[_2D]))
  /**
   * Subtracts the neighbourhood average from each local vector; pixels missing either value become
   * zero.
   */
  val relativeWarp = PixelImage(wf.domain, (x,y) => {
    for {
      local <- wf(x,y)
      average <- wfAveraged(x,y)
    } yield (local - average)
  }).map(_.getOrElse(Vector(0.0,0.0)))

  PixelImageIO.write(WarpFieldVisualizer.renderWarpFieldColor(relativeWarp), new File("/tmp/warpField-ff-relative.png")).get

  /**
   * Compresses lengths logarithmically, e.g. 0 maps to 0 and 1 maps to 50·ln 2 ≈ 34.7.
   */
  def lengthTransform(l: Double): Double = 50 * math.log(l + 1)
  WarpFieldVisualizer.writeWarpFieldForGnuplot(relativeWarp, new File("/tmp/warpField-relative-field-ff.dat"), 0.02, lengthTransform).get

  /**
   * Renders the model mean with the subject's parameters as a reference; unlike the other writes,
   * a failed write here is not raised.
   */
  val meanImage = ParametricRenderer.renderParameterVertexColorMesh(renderParameter, model.mean)
  PixelImageIO.write(meanImage, new File("/tmp/mean-subject.png"))

}
