/*
 * Estimates per-point surface normals for a fitted face so that shading reproduces the colors of a
 * photograph, then renders the result under changing light and pose and writes the images out. The
 * model instance comes from the render parameters' shape and color coefficients. Its albedo,
 * vertex normals and the photo sampled onto the surface drive a greedy random search per surface
 * point. The estimated normals are baked into a texture and compared against the plain vertex
 * normals in image sequences written as numbered PNG frames.
 */
package faces.apps

import java.io.{File, IOException}

import scalismo.geometry.{Vector, Vector3D, _3D}
import scalismo.mesh.{BarycentricCoordinates, ConstantProperty, MeshSurfaceProperty, SurfacePointProperty, TriangleList, TriangleMesh}
import faces.color.{ColorBlender, RGB, RGBA}
import faces.image.{PixelImage, PixelImageDomain, PixelImageIO}
import faces.image.PixelImage.implicits._
import faces.image.PixelImageConversion.BufferedImageConverter
import faces.mesh.{GravisMeshIO, TextureMappedProperty, VertexColorMesh3D}
import faces.momo.{MoMo, MoMoCoefficients}
import faces.parameters.io.RenderParametersIO
import faces.parameters.{DirectionalLight, MoMoInstance, ParametricRenderer, Pose, RenderParameter, SphericalHarmonicsLight}
import faces.render.{PixelShaders, TextureExtraction, TriangleRenderer, ZBuffer}
import faces.utils.Utilities
import ColorBlender._

import scala.util.{Failure, Random, Success, Try}

/**
 * Pairs a target image with the render parameters fitted to it.
 */
case class Fit(targetImage: PixelImage[RGBA], renderParameter: RenderParameter)

object NormalMapEstimation {

  /**
   * Expects the MSH mesh to carry vertex colors, which are averaged into a per-point property with
   * RGBA interpolation; a failed read becomes an IOException naming the file.
   */
  def readMomoMesh(meshFn: File): Try[VertexColorMesh3D] = {
    val msh = GravisMeshIO.readMSHMesh(meshFn)
    if (msh.isSuccess) {
      Success(VertexColorMesh3D(
        msh.get.triangleMesh, SurfacePointProperty.averagedPointProperty(
          msh.get.triangulation, msh.get.getVertexColor.get)(RGBA.RGBAInterpolator)))
    } else {
      Failure(new IOException("Reading gravis meshes: Unknown file type received"+ meshFn))
    }
  }

  def main(args: Array[String]) {
    // Scalismo must be initialized before any mesh or model code below runs.
    scalismo.initialize()

    val tmpoutput = "/tmp/"
    val prefix = "/home/jdoe/work/video-mooc/data/fit/"
    val targetImage = PixelImageIO.read[RGBA](new File(prefix+ "AshCarterCrop-0.png")).get
    val renderParameter = RenderParametersIO.fromFile(new File(prefix+ "AshCarterCrop-0/AshCarterCrop-0.rps")).get
    val meshReference = GravisMeshIO.readMSHMesh(new File("/export/faces/model/model2012.2/reference/mean2012_l7_bfm_pascaltex.msh.gz")).get
    // The texture mapping is taken from the reference mesh and used later to bake the estimated
    // normals into an image.
    val textureMapping = meshReference.getSingleTextureColor.get.textureMapping

    val meshFn = new File(prefix + "AshCarterCrop-0/mc-00010000.msh.gz")

    val model = MoMo.load(new File("/home/jdoe/work/video-mooc/data/model2012-bfm-l7-pca.h5")).get

    // Only a MoMoInstance can be turned into a mesh, through its shape and color coefficients; any
    // other render object aborts the run.
    val mesh = renderParameter.renderObject match {
      case i: MoMoInstance => {
        model.instance(MoMoCoefficients(i.shape, i.color))
      }
      case _ => throw new Exception("expects MoMoInstance")
    }

    // The instance is written out, with its colors and vertex normals, to the mesh file path.
    GravisMeshIO.write(mesh.shape, Some(mesh.color), Some(mesh.shape.vertexNormals), meshFn)

    val triangulation = mesh.shape.triangulation
    val albedo: SurfacePointProperty[RGBA] = mesh.color
    val vertexNormals: MeshSurfaceProperty[Vector[_3D]] = mesh.shape.vertexNormals.map{ v => v}
    // Holds the observed color per surface point, built from the target image and the render
    // parameters' point shader; the normal search compares against it.
    val texture: MeshSurfaceProperty[RGBA] = TextureExtraction.imageAsTexture(mesh.shape, renderParameter.pointShader, targetImage)

    // Shades an albedo with a normal under the fitted light, which must be spherical harmonics;
    // directional light throws.
    def shader(albedo: RGBA, normal: Vector[_3D]): RGBA = {
      renderParameter.illumination match {
        case light: SphericalHarmonicsLight => PixelShaders.SphericalHarmonicsLambertShader.shade(albedo, normal, light.coefficients)
        case _: DirectionalLight => throw new Exception("directional light not supported")
      }
    }

    // per surface point: random search over normal directions (in spherical coordinates) that best explain the observed color
    val estimatedNormals = new MeshSurfaceProperty[Vector[_3D]] {
      val iterations = 100
      val scale = 0.0011
      // Acceptance and call counters are shared across every onSurface call and feed only the
      // printed mean acceptance.
      var totalAcceptance = 0
      var totalCalls = 0

      // Theta is the polar angle from +z and phi the azimuth; for example (0,1,0) gives theta =
      // acos(0) and phi = atan2(1,0), both a quarter turn. A zero vector yields NaN.
      def toSpherical(v: Vector[_3D]): (Double, Double) = {
        val theta = math.acos(v.z / math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z))
        val phi = math.atan2(v.y, v.x)
        (theta, phi)
      }

      def sphericalToCart(angles: (Double, Double)): Vector[_3D] = {
        Vector(math.sin(angles._1) * math.cos(angles._2),
          math.sin(angles._1) * math.sin(angles._2),
          math.cos(angles._1))
      }

      // Perturbs both angles with Gaussian noise of standard deviation 0.0011 * 2π, about 0.0069
      // radians.
      def nextProposal(curParam: (Double, Double)) = {
        (curParam._1 + Random.nextGaussian() * scale * math.Pi * 2,
          curParam._2 + Random.nextGaussian() * scale * math.Pi * 2)
      }

      // L1 color distance: proposal (0.5,0.4,0.3) against observed (0.4,0.4,0.5) scores 0.1 + 0 +
      // 0.2 = 0.3.
      def evaluate(prop: RGB, observed: RGB): Double = (prop - observed).map(math.abs).sum

      // Adds 1 minus the cosine between the two normals: 0 when aligned, up to 2 when opposite, so
      // candidates that drift far from the surface normal are penalized.
      def evaluateWithNormals(prop: RGB, observed: RGB, propN: Vector[_3D], observedN: Vector[_3D]):Double = {
        evaluate(prop, observed) + (1 - propN.normalize.dot(observedN.normalize))
      }

      // Runs a greedy search: each step proposes from the current best normal and keeps it only on
      // a strictly lower error, so the returned normal never scores worse than the vertex normal.
      override def onSurface(triangleId: TriangleMesh.TriangleId, bcc: BarycentricCoordinates): Vector[_3D] = {
        val curAlbedo = albedo(triangleId, bcc)
        val curNormal = vertexNormals(triangleId, bcc).normalize
        val estimatedRadiance = shader(curAlbedo, curNormal).toRGB
        val observedRadiance = texture(triangleId, bcc).toRGB

        // The starting error has a zero normal term, so any accepted candidate must gain more in
        // color than it loses in deviation.
        var best = evaluateWithNormals(estimatedRadiance, observedRadiance, curNormal, curNormal)

        var n = curNormal
        var acceptance = 0

        for(iter <- 0 until iterations) {
          val prop = toSpherical(n)
          val nextProp = nextProposal(prop)
          val curEstimatedRadiance = shader(curAlbedo, sphericalToCart(nextProp)).toRGB
          // The candidate is shaded from nextProp, and its normal-deviation term is computed from
          // the candidate too.
          val err = evaluateWithNormals(curEstimatedRadiance, observedRadiance, sphericalToCart(nextProp), curNormal)
          if(err < best) {
            acceptance = acceptance + 1
            best = err
            // The accepted candidate is normalized and becomes the starting point of the next
            // proposal.
            n = sphericalToCart(nextProp).normalize
          }
        }
        totalAcceptance = totalAcceptance + acceptance
        totalCalls = totalCalls + 1

        n
      }

      // Shares the albedo's triangulation, so triangle ids line up with the albedo, vertex normals
      // and texture properties.
      override def triangulation(): TriangleList = albedo.triangulation
    }

    // Converts the estimated normals into a texture-mapped property on a 400 by 400 image domain
    // using the reference texture mapping, with unitZ passed as the default value.
    val estimatedNormalsTex = TextureMappedProperty.fromSurfaceProperty(estimatedNormals, triangulation, textureMapping, PixelImageDomain(400, 400), Vector3D.unitZ)

    // The mean acceptance is accepted proposals divided by calls and by iterations, giving the
    // fraction of proposals accepted per step.
    println(s"mean Acceptance: ${estimatedNormals.totalAcceptance.toDouble / estimatedNormals.totalCalls / estimatedNormals.iterations}")

    implicit val poseBlender = new ColorBlender[Pose] {
      // Blend weights obj1 by l and obj2 by 1 - l, so l = 1 returns the first pose and l = 0 the
      // second.
      override def blend(obj1: Pose, obj2: Pose, l: Double): Pose = {
        Pose(obj1.scaling * l + obj2.scaling * (1 - l),
          obj1.translation * l + obj2.translation * (1 - l),
          obj1.roll * l + obj2.roll * (1 - l),
          obj1.yaw * l + obj2.yaw * (1 - l),
          obj1.pitch * l + obj2.pitch * (1 - l)
        )
      }
    }
    // Blends each directional-light component the same way, including the direction vector, which
    // is not renormalized here.
    implicit val directionalLightBlender = new ColorBlender[DirectionalLight] {
      override def blend(obj1: DirectionalLight, obj2: DirectionalLight, l: Double): DirectionalLight = {
        DirectionalLight(obj1.ambient * l + obj2.ambient * (1 - l),
          obj1.diffuse * l + obj2.diffuse * (1 - l),
          obj1.direction * l + obj2.direction * (1 - l),
          obj1.specular * l + obj2.specular * (1 - l))
      }
    }

    // Produces ten blended values, one per interpolation factor from linSpace over [0, 1]; given
    // the blend weighting, factor 0 yields paramEnd and 1 yields paramStart.
    def range[T](paramStart: T, paramEnd: T, interpolation: Double => Double)(implicit ops: ColorBlender[T]): IndexedSeq[T] = {
      Utilities.linSpace(0.0, 1.0, 10).map{f => ops.blend(paramStart, paramEnd, interpolation(f))}
    }

    // Renders with the estimated normals at a pose with yaw set to 1.57, beside a frontal
    // rendering that uses the photo texture.
    val renderingEstimatedNormals = ParametricRenderer.renderParameterMesh(renderParameter.copy(pose = renderParameter.pose.copy(yaw = 1.57)), mesh.shape, albedo, estimatedNormalsTex, RGBA.BlackTransparent)
    val renderingTexture = ParametricRenderer.renderParameterMesh(renderParameter, mesh.shape, texture, vertexNormals, RGBA.BlackTransparent)

    PixelImageIO.write(renderingEstimatedNormals, new File(tmpoutput+"normalsEstimated.png"))
    PixelImageIO.write(renderingTexture, new File(tmpoutput+"textured.png"))
    // Writes the normal map by using the x, y and z components directly as color channels.
    PixelImageIO.write(estimatedNormalsTex.texture map { n => RGBA(n.x, n.y, n.z)}, new File(tmpoutput+"estimatedNormalMap.png"))

    val pose = renderParameter.pose
    val poseRange = range(pose, renderParameter.pose.copy(yaw = 1.57), f => f)

    val basicDirLight = DirectionalLight(RGB.White * 0.5, RGB.White * 0.5, Vector(-0.5, -0.5, 0.1), RGB.White * 0.01)
    val directionalLightRange = range(basicDirLight, basicDirLight.copy(direction = Vector(0.5,1.0,0.5)), f => f)
    // Each curried renderer is partially applied with a normal property and then mapped over a
    // parameter range.
    def renderPose(normals: MeshSurfaceProperty[Vector[_3D]])(pose: Pose): PixelImage[RGBA] = ParametricRenderer.renderParameterMesh(renderParameter.copy(pose = pose), mesh.shape, albedo, normals, RGBA.BlackTransparent)
    def renderDirectionalLight(normals: MeshSurfaceProperty[Vector[_3D]])(directionalLight: DirectionalLight): PixelImage[RGBA] = {
      val param = renderParameter.withLight(directionalLight)
      ParametricRenderer.renderParameterMesh(param, mesh.shape, albedo, normals, RGBA.BlackTransparent)
    }
    def renderRelighted(normals: MeshSurfaceProperty[Vector[_3D]])(directionalLight: DirectionalLight): PixelImage[RGBA] = {
      val param = renderParameter.withLight(directionalLight)
      val origRendering = ParametricRenderer.renderParameterMesh(renderParameter, mesh.shape, albedo, normals, RGBA.BlackTransparent)
      val newRendering  = ParametricRenderer.renderParameterMesh(param, mesh.shape, albedo, normals, RGBA.BlackTransparent)
      // Adds the difference between the new-light and original-light renderings to the photo, so
      // only the lighting change is transferred.
      targetImage + newRendering - origRendering
    }
    def renderDirectionalLightOrenNayar(normals: MeshSurfaceProperty[Vector[_3D]])(directionalLight: DirectionalLight): PixelImage[RGBA] = {
      val param = renderParameter.withLight(directionalLight)

      // Oren-Nayar needs world-space positions, obtained by mapping each mesh position through the
      // pose's model transform.
      val worldPositions = mesh.shape.position.map(param.pose.modelTransform.apply)
      val osShader = param.illumination match {
        // Uses a constant roughness of 0.6 across the surface, along with the light's ambient,
        // diffuse and normalized direction and the camera's eye position.
        case DirectionalLight(amb, dif, dir, _, _) => PixelShaders.OrenNayarShader(albedo,
          ConstantProperty(normals.triangulation, 0.6), normals, worldPositions, amb, dif, dir.normalize, param.camera.eyePosition)
        case _: SphericalHarmonicsLight => throw new Exception("spherical harmonics light not supported for Oren-Nayar")
      }
      // Renders into a z-buffer with a white background, unlike the other renderers' transparent
      // black.
      TriangleRenderer.renderMesh(mesh.shape, param.pointShader, osShader, ZBuffer(param.image.width, param.image.height, RGBA.White)).toImage
    }
    def animatedRange[T](paramRange: IndexedSeq[T], renderingFunction: T => PixelImage[RGBA], name: String)(implicit converter: BufferedImageConverter[RGBA]): Unit = {
      // Frames render in parallel, and zipping with the indices keeps each image paired with its
      // position in the range; files are then written one by one, printing a dot for each.
      for ((img, idx) <- paramRange.par.map(renderingFunction).zip(0 until paramRange.size)) {
        PixelImageIO.write(img, new File(tmpoutput+s"$name-$idx.png")); print(".")
      }
    }

    // Each light sweep is rendered once with the estimated normals and once with the vertex
    // normals, so the two outputs can be compared frame by frame.
    animatedRange[DirectionalLight](directionalLightRange, renderDirectionalLightOrenNayar(estimatedNormalsTex), "estimatedNormalsLightOrenNayar")
    animatedRange[DirectionalLight](directionalLightRange, renderDirectionalLightOrenNayar(vertexNormals), "surfaceNormalsLightOrenNayar")

    animatedRange[DirectionalLight](directionalLightRange, renderDirectionalLight(estimatedNormalsTex), "estimatedNormalsLight")
    animatedRange[DirectionalLight](directionalLightRange, renderDirectionalLight(vertexNormals), "surfaceNormalsLight")
    animatedRange[DirectionalLight](directionalLightRange, renderRelighted(estimatedNormalsTex), "estimatedRelighted")

    animatedRange[Pose](poseRange, renderPose(estimatedNormalsTex), "estimatedNormals")
    animatedRange[Pose](poseRange, renderPose(vertexNormals), "surfaceNormals")
  }
}
