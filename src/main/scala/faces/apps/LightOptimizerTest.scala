/*
 * Two hand-run programs check spherical-harmonics light estimation and color transforms.
 * LightOptimizerTest renders a face model with the square default parameters and fits
 * spherical-harmonics light to that rendering from 100 uniformly sampled surface points. It writes
 * the sampling overlay, the relit rendering and the target to /tmp, then prints the true and
 * estimated coefficients. It also pushes the target through a color transform and its inverse.
 * SHSolverTest shades random normals and albedos under a random environment map, then solves for
 * the light twice: once directly, and once after a contrast transform and its inverse.
 */
package faces.apps

import java.io.File

import faces.deluminate.{SphericalHarmonicsOptimizer, SphericalHarmonicsSolver}
import faces.image.{PixelImageConversion, PixelImageIO}
import faces.momo.MoMo
import faces.parameters._
import faces.sampling.face.MoMoRenderer
import faces.color._
import faces.image.PixelImage
import faces.mesh.MeshSurfaceSampling
import faces.numerics.SphericalHarmonics
import faces.render.{ColorTransformWithColorContrast, PixelShaders}
import scalismo.geometry.{Vector, _3D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId, TriangleMesh3D}
import scala.util.Random

object LightOptimizerTest {

  // draws a rendering with the 2D projections of a surface sampling
  def drawSurfaceSampling(surfacePointSampler: TriangleMesh3D => IndexedSeq[(TriangleId, BarycentricCoordinates)], renderer: MoMoRenderer, rps: RenderParameter): PixelImage[RGBA] = {
    // instantiate a mesh
    val mesh = renderer.instance(rps)
    // sample points on the mesh surface
    val surfacePoints = surfacePointSampler(mesh.shape)
    // render a rendering of the mesh
    val rendering = renderer.renderImage(rps).toBuffer
    // attach a property "image position" to the mesh
    val imagePoints = new MeshSurfaceProperty[Vector[_3D]]() {
      // The property reuses the mesh's triangulation, so the sampled triangle ids and barycentric
      // coordinates index it directly.
      override def triangulation = mesh.shape.triangulation
      // Each surface point is moved through the render transform; only x and y are later used as
      // pixel coordinates, and z is ignored.
      override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): Vector[_3D] = rps.renderTransform(mesh.shape.position(triangleId, bcc)).toVector
    }
    // display a red dot at each sample point
    surfacePoints.foreach { case (tid: TriangleId, bcc: BarycentricCoordinates) =>
      val imgpos: Vector[_3D] = imagePoints(tid, bcc)
      // Image coordinates are truncated toward zero, not rounded.
      rendering.update(imgpos.x.toInt, imgpos.y.toInt, RGBA(1.0, 0.0, 0.0))
    }
    rendering.toImage
  }

  def main(args: Array[String]) {
    // Scalismo must be initialized before the model file is loaded.
    scalismo.initialize()
    implicit val rnd: Random = new Random()

    val model_l6 = MoMo.load(new File("/export/faces/model/model2012.2/statismo-0.9/model2012-face12-l6-rms.h5")).get
    val momoRenderer = MoMoRenderer(model_l6, RGBA.BlackTransparent)

    val rps : RenderParameter = RenderParameter.defaultSquare

    val target = momoRenderer.renderImage(rps)

    // The target comes from the same parameters the optimizer starts from, so the estimate can be
    // checked against the known light in rps.environmentMap.
    val optParam = new SphericalHarmonicsOptimizer(momoRenderer, target)
      .optimize(rps, MeshSurfaceSampling.sampleUniformlyOnSurface(100))

    val rendering = drawSurfaceSampling(MeshSurfaceSampling.sampleUniformlyOnSurface(100), momoRenderer, rps)
    PixelImageIO.write(rendering, new File("/tmp/video_pointSampling.png")).get

    val renderingWithEstimatedLight = momoRenderer.renderImage(rps.withEnvironmentMap(SphericalHarmonicsLight(optParam.coefficients)))

    PixelImageIO.write(renderingWithEstimatedLight, new File("/tmp/video_renderingEstimatedLight.png")).get

    PixelImageIO.write(target, new File("/tmp/video_opt_target.png")).get

    {
      // The cast throws ClassCastException if the illumination is not a SphericalHarmonicsLight.
      def printCoeffs(s: Illumination) = println(s.asInstanceOf[SphericalHarmonicsLight].coefficients)

      printCoeffs(rps.environmentMap)
      println(optParam)
    }

    // color transform test

    val gain = RGB(0.8, 1.1, 1.2)
    val contrast = 0.5
    val offset = RGB(0.1, 0.2, 0.3)
    // The inverse is built once and reused for every pixel.
    val inverse = ColorTransformWithColorContrast(gain, contrast, offset).invert

    val withTrf = target.map{px => ColorTransformWithColorContrast(gain, contrast, offset)(px.toRGB)}
    // Comparing this image with target shows whether the inverse recovers the original colors.
    val withTrfInv = withTrf.map{px => inverse(px)}

    // The RGB converter is passed explicitly because these images hold RGB pixels, not RGBA.
    PixelImageIO.write(withTrf, new java.io.File("/tmp/wihtTrf.png"))(PixelImageConversion.BufferedImageConverterRGB)
    PixelImageIO.write(withTrfInv, new java.io.File("/tmp/wihtTrfInv.png"))(PixelImageConversion.BufferedImageConverterRGB)
  }

}

object SHSolverTest {

  def randomEnvMap()(implicit rnd: Random) = {
    // Each component is uniform in [-1, 1).
    def rndC() = rnd.nextDouble()*2.0 - 1.0
    def rndV() = Vector(rndC(),rndC(),rndC())
    // One random RGB vector is drawn for each of the coefficients counted for band 3.
    SphericalHarmonicsLight(IndexedSeq.fill(SphericalHarmonics.coefficientsInBand(3))(rndV()))
  }

  def randomNormal()(implicit rnd: Random) = {
    val phi = rnd.nextDouble() * 2 * math.Pi
    val theta = rnd.nextDouble() * math.Pi
    // A radius of 1 makes every normal unit length.
    Vector.fromSpherical(1.0, theta, phi)
  }

  def randomColor()(implicit rnd: Random) = {
    RGB(rnd.nextDouble(), rnd.nextDouble(), rnd.nextDouble())
  }

  def main(args: Array[String]) {
    implicit val rnd: Random = new Random()
    val numberOfPoints = 20

    // With unit gain and zero offset, contrast 0.8 is the only active part of the transform.
    val ct = ColorTransformWithColorContrast(RGB(1.0), 0.8, RGB(0.0))
    val ict = ct.invert

    val normals =  IndexedSeq.fill(numberOfPoints)(randomNormal())
    val colors = IndexedSeq.fill(numberOfPoints)(randomColor())

    val light = randomEnvMap()
    import faces.deluminate.SphericalHarmonicsSolver.IlluminatedPoint
    import PixelShaders.SphericalHarmonicsLambertShader

    // generate fake data - transform it to appear as if it came from a camera
    val shadedPoints = normals.zip(colors).map{ case (n,c) => SphericalHarmonicsLambertShader.shade(c.toRGBA, n, light.coefficients)}.map(_.toRGB)
    // IlluminatedPoint takes the normal, the observed color, then the albedo, which is a different
    // order from the tuple.
    val illuminatedPoints = (normals, colors, shadedPoints).zipped.map{ (n,c,r) => IlluminatedPoint(n, r, c) }

    // The observed colors pass through ct and then ict, so this solution matches the direct one
    // only if the round trip is exact.
    val illuminatedPointsCT = (normals, colors, shadedPoints.map(ct)).zipped.map{ (n,c,r) => IlluminatedPoint(n, ict(r),c) }

    // call our estimation routine
    val lightSolution = SphericalHarmonicsSolver.solveSHSystemDeconvolve(illuminatedPoints, SphericalHarmonicsLight.lambertKernel)

    val lightSolutionCT = SphericalHarmonicsSolver.solveSHSystemDeconvolve(illuminatedPointsCT, SphericalHarmonicsLight.lambertKernel)

    // print result
    println(s"points:      $shadedPoints")
    // The line prints beside the raw points so the round-trip error can be read off directly.
    println(s"pointsCTICT: ${shadedPoints.map(ct).map(ict)}")
    println(s"envMap:     ${light.coefficients}")
    println(s"solution:   $lightSolution")
    println(s"solutionCT: $lightSolutionCT")

  }

}
