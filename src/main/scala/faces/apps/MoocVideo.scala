/*
 * Builds the frames of a face-reconstruction video. Each factory in MoocVideoMethods fixes a
 * fitted face mesh, its render parameters and its colors, and returns a function from one
 * animation value (angle, age, blend factor, pose or camera) to an image or to a
 * RendererSpecification that renders on request. renderAnimation maps such a function over a
 * parameter sequence, optionally in parallel, and passes each image with a frame number to a
 * VideoFrameAccumulator. The accumulator resamples frames to the video size, buffers them and
 * writes numbered PNGs. MoocVideo.main loads a photo, fit parameters, meshes and models from a
 * directory under HOME, then runs four animation blocks, each with its own accumulator and output
 * name.
 */
package faces.apps

import java.io.File

import faces.color.{RGB, RGBA}
import faces.image._
import faces.manipulation.FaceManipulation
import faces.mesh._
import faces.momo.{MoMo, MoMoCoefficients}
import faces.parameters._
import faces.parameters.io.{RenderParameterJSONFormatV2, RenderParametersIO}
import faces.render._
import faces.utils.Utilities._
import faces.warp.PoissonExtrapolator
import scalismo.geometry.{Point, _3D, Vector}
import scalismo.mesh.{BarycentricCoordinates, ConstantProperty, MeshSurfaceProperty, SurfacePointProperty, TriangleCell, TriangleId, TriangleList, TriangleMesh3D}
import scala.collection.mutable.ListBuffer
import scala.util.Properties

/**
  * Accumulates rendered frames and creates video files.
  *
  * @param path output path for the frames
  * @param filename filename for the scheme %s-%08d.png; will put here the output name (such as 1_rotate) and the frame number
  * @param outputDomain final size of the images
  * @param bufferSize number of frames to keep in memory before dumping them as pngs
  */
class VideoFrameAccumulator(path: File, filename: String, outputDomain: PixelImageDomain, bufferSize: Int = 32) {
  /**
   * count is the number written into the file name, not the frame's position in the buffer.
   */
  private case class Frame(image: PixelImage[RGBA], count: Int)
  /**
   * The buffer is also the lock for addFrame and dumpFrames, so renderAnimation's parallel loop
   * can add frames from several threads.
   */
  private val frameBuffer = ListBuffer[Frame]()
  /**
   * Counts every frame added since construction or the last clear, including frames already
   * written; dumpFrames leaves it unchanged.
   */
  private var total: Int = 0

  def apply(image: PixelImage[RGBA], frameCount: Int): Unit = {
    addFrame(image, frameCount)
  }

  /**
   * A write happens only once the buffer holds more than bufferSize frames. With the default 32,
   * adding the 33rd frame writes all 33. With bufferSize 0, as makeVideo uses, each frame is
   * written as soon as it is added.
   */
  def addFrame(frame: PixelImage[RGBA], frameCount: Int): Unit = frameBuffer.synchronized {
    val image = if (outputDomain.size != (frame.width, frame.height)) {
      // Frames of another size are resampled bilinearly to outputDomain; frames that already match
      // are stored as given.
      frame.resample(outputDomain.width, outputDomain.height, InterpolationKernel.BilinearKernel).buffer
    } else {
      frame
    }
    frameBuffer += Frame(image, frameCount)
    total += 1
    if (frameBuffer.size > bufferSize) {
      dumpFrames()
    }
  }

  def dumpFrames(): Int = frameBuffer.synchronized {
    def dumpFrame(frame: Frame): Unit = {
      // The count is zero-padded to eight digits: filename "2_rotate-shape" and count 17 give
      // "2_rotate-shape-00000017.png" inside path.
      val file = new File(path, f"$filename-${frame.count}%08d.png")
      PixelImageIO.write(frame.image, file)(PixelImageConversion.BufferedImageConverterRGBA)
    }

    // Frames are written in arrival order, which parallel rendering can shuffle; the number in
    // each file name carries the sequence order.
    frameBuffer.foreach(dumpFrame)
    val totalFrames = frameBuffer.size
    frameBuffer.clear()
    // Returns only the number of frames written by this call, not the running total.
    totalFrames
  }

  def totalFrames = total

  /**
   * Discards buffered frames without writing them and restarts the frame count at zero.
   */
  def clear(): Unit = {
    frameBuffer.clear()
    total = 0
  }
}

/**
  * Container class serving as input for renderers, it contains all necessary data to render one frame.
  */
case class RendererSpecification(mesh: TriangleMesh3D, pointShader: PointShader, pixelShader: PixelShader[RGBA]) {
  /**
   * A fresh z-buffer filled with bgValue, so pixels the mesh does not cover keep that color.
   */
  def render(imageSize: PixelImageDomain, bgValue: RGBA): PixelImage[RGBA] = {
    val buffer = ZBuffer(imageSize.width, imageSize.height, bgValue)
    TriangleRenderer.renderMesh(mesh, pointShader, pixelShader, buffer).toImage
  }

  /**
   * The output size comes from the given buffer; imageSize is not used here, and anything already
   * drawn in the buffer stays.
   */
  def render(imageSize: PixelImageDomain, buffer: RenderBuffer[RGBA]): PixelImage[RGBA] = {
    TriangleRenderer.renderMesh(mesh, pointShader, pixelShader, buffer).toImage
  }

  /**
   * Renders over transparent black, then shows the background wherever the rendering is still
   * exactly BlackTransparent. A mesh pixel shaded to that exact value would also show the
   * background. bg is read at the rendering's own pixel coordinates.
   */
  def render(imageSize: PixelImageDomain, bg: PixelImage[RGBA]): PixelImage[RGBA] = {
    val rendering = render(imageSize, RGBA.BlackTransparent)
    // transparent black pixels of the rendering show the background image
    def addImageTransparent(a: PixelImage[RGBA], b: PixelImage[RGBA]) = {
      PixelImage(a.domain,
        (x, y) => if (a(x, y) == RGBA.BlackTransparent) b(x, y) else a(x, y)).withAccessMode(a.accessMode)
    }
    addImageTransparent(rendering, bg)
  }
}

/**
 * Factories that capture a fitted scene and return a function of one animation parameter, so
 * renderAnimation can drive any of them with a plain sequence.
 */
object MoocVideoMethods {

  /**
    * Extracting color and normals from a msh file to use with our renderer.
    * If the MSH mesh contains no vertex colors the color is set to white; the normals are computed from the geometry.
    */
  def fitInstanceFromMSH(msh: GravisMSH.MSHMesh) = {
    // Without vertex colors, a constant white property over the mesh triangulation is used.
    val color: MeshSurfaceProperty[RGBA] = msh.getVertexColor().getOrElse(ConstantProperty(msh.triangleMesh.triangulation, RGBA.White))
    val normals = msh.triangleMesh.vertexNormals.map(identity)
    ColorNormalMesh3D(msh.triangleMesh, color, normals)
  }

  /**
   * Builds a background quad whose four corners are the inverse projections of targetImage's
   * corner pixels at depth z. Its texture coordinates map those corners to the image corners. The
   * returned function orbits the camera and draws the quad and the face into one z-buffer.
   */
  def makeHepburnRenderer(fitParameter: RenderParameter,
                          fitInstance: TriangleMesh3D,
                          color: MeshSurfaceProperty[RGBA],
                          targetImage: PixelImage[RGBA],
                          distance: Double,
                          backgroundColor: RGBA = RGBA.WhiteTransparent): (Double, Double) => PixelImage[RGBA] = {
    val projection = fitParameter.projectionTransform
    val inverseProjection = (p: Point[_3D]) => projection.inverse(p)
    // Example: pose translation z -1000, camera translation z 0 and distance 100 give z = 1000 + 0
    // + 100 = 1100.
    val z = -Vector.parametricToConcrete3D(fitParameter.pose.translation).z +
      Vector.parametricToConcrete3D(fitParameter.camera.translation).z + distance
    val tl = inverseProjection(Point(0, 0, z))
    val tr = inverseProjection(Point(targetImage.width - 1, 0, z))
    val bl = inverseProjection(Point(0, targetImage.height - 1, z))
    val br = inverseProjection(Point(targetImage.width - 1, targetImage.height - 1, z))
    // Vertex order tl, bl, br, tr; triangles (0,1,3) and (1,2,3) split the rectangle along the
    // bl–tr diagonal.
    val bgMeshShape = TriangleMesh3D(
      IndexedSeq(tl, bl, br, tr),
      TriangleList(IndexedSeq(TriangleCell(0, 1, 3), TriangleCell(1, 2, 3)))
    )
    // Texture coordinates give tl v = 1 and bl v = 0, so the image's top row maps to v = 1.
    val bgTexture = TextureMappedProperty(bgMeshShape.triangulation,
      SurfacePointProperty(bgMeshShape.triangulation, IndexedSeq(Point(0, 1), Point(0, 0), Point(1, 0), Point(1, 1))),
      targetImage)
    val bgMesh = ColorMesh3D(bgMeshShape, bgTexture)

    // Function is not really curried but this way we can fix parameters more easily
    def rendererWithFG(rotation: Double, distance: Double): PixelImage[RGBA] = {
      val axis = Vector(0d, 1d, 0d)
      val camVec = fitParameter.camera.translation + Vector(0, 0, distance)
      val faceToCamera = camVec - fitParameter.pose.translation
      // Rotating the face-to-camera vector about the y axis and adding the difference t to camVec
      // keeps the camera at its distance from the face translation while it orbits. Rotation 0
      // gives t = 0 and leaves the camera at camVec.
      val faceToCameraNow = Rotation3D(rotation, axis).apply(faceToCamera)
      val t = faceToCameraNow - faceToCamera
      // yaw is set to the rotation angle so the camera turns toward the face as it moves; the fit
      // camera's own yaw is replaced.
      val camera = fitParameter.camera.copy(translation = t + camVec, yaw = rotation)

      val rps = fitParameter.copy(camera = camera)

      // The quad is placed with a neutral pose, while the face keeps the fitted pose.
      val pointShaderBG = rps.copy(pose = Pose.neutral).pointShader
      val pointShaderFG = rps.pointShader
      val pixelShaderBG = PixelShaders.PropertyShader(bgTexture)
      val pixelShaderFG = fitParameter.shader(fitInstance, color, fitInstance.vertexNormals).pixelShader

      val buffer = ZBuffer(targetImage.width, targetImage.height, backgroundColor)

      // Background first, then face, into the same z-buffer; the depth test decides which is
      // visible, and pixels hit by neither keep backgroundColor.
      TriangleRenderer.renderMesh(bgMesh.shape, pointShaderBG, pixelShaderBG, buffer)
      TriangleRenderer.renderMesh(fitInstance, pointShaderFG, pixelShaderFG, buffer)

      buffer.toImage
    }
    rendererWithFG
  }

  def makeTextureFader(fitParameter: RenderParameter,
                       fitInstance: TriangleMesh3D,
                       originalColor: MeshSurfaceProperty[RGBA],
                       targetColor: MeshSurfaceProperty[RGBA],
                       backgroundColor: RGBA = RGBA.WhiteTransparent): (Double) => PixelImage[RGBA] = {

    // Function is not really curried but this way we can fix parameters more easily
    def rendererWithFG(mixture: Double): PixelImage[RGBA] = {

      // Blends per surface point: mixture 0 gives originalColor, 1 gives targetColor, 0.25 gives
      // 75% original plus 25% target. Values outside [0,1] are not clamped here.
      val interpolatedColor = new MeshSurfaceProperty[RGBA] {
        override def triangulation: TriangleList = originalColor.triangulation
        override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): RGBA = {
          val start = originalColor(triangleId, bcc)
          val end = targetColor(triangleId, bcc)
          end * (mixture) + start * (1f - mixture)
        }
      }

      val pixelShaderFG = fitParameter.shader(fitInstance, interpolatedColor, fitInstance.vertexNormals).pixelShader
      val pointShaderFG = fitParameter.pointShader

      // Image size comes from fitParameter.image, not from a separate argument.
      val buffer = ZBuffer(fitParameter.image.width, fitParameter.image.height, backgroundColor)
      TriangleRenderer.renderMesh(fitInstance, pointShaderFG, pixelShaderFG, buffer)

      buffer.toImage
    }
    rendererWithFG
  }

  /**
   * The second parameter list lets a caller pass renderer and background once and get back an A =>
   * PixelImage function. Each rendered pixel is blended onto the background pixel converted to
   * RGB, then converted back to RGBA.
   */
  def addBackgroundImageToRenderer[A](renderer: A => PixelImage[RGBA], background: PixelImage[RGBA])(param: A): PixelImage[RGBA] = {
    val image = renderer(param)
    PixelImage(image.domain, (x, y) => background(x, y).toRGB.blend(image(x, y)).toRGBA)
  }

  /**
    * Rotates a mesh and colors it according to the given property.
    */
  def makePoseRenderer(fitParameter: RenderParameter, fitInstance: TriangleMesh3D,
                       color: MeshSurfaceProperty[RGBA]): (Pose) => RendererSpecification = {
    // Only the pose changes; camera, lighting and image size stay those of fitParameter.
    def makeScene(pose: Pose) = {
      val poseParameter = fitParameter.copy(pose = pose)
      val shader = poseParameter.shader(fitInstance, color, fitInstance.vertexNormals)
      RendererSpecification(fitInstance, shader.pointShader, shader.pixelShader)
    }
    makeScene
  }

  /**
    * Places the virtual camera of a renderer at a given camera.
    */
  def makeCameraRenderer(fitParameter: RenderParameter, fitInstance: TriangleMesh3D,
                         color: MeshSurfaceProperty[RGBA]): (Camera) => RendererSpecification = {
    // Only the camera changes; pose and lighting stay those of fitParameter.
    def makeScene(cam: Camera) = {
      val camParameter = fitParameter.copy(camera = cam)
      val shader = camParameter.shader(fitInstance, color, fitInstance.vertexNormals)
      RendererSpecification(fitInstance, shader.pointShader, shader.pixelShader)
    }
    makeScene
  }

  /**
    * Manipulates a textured face mesh in shape space.
    */
  def makeManipulatedAgeShapeRenderer(parameter: RenderParameter,
                                      mesh: TriangleMesh3D,
                                      color: MeshSurfaceProperty[RGBA], momo: MoMo, vector: MoMoCoefficients,
                                      backgroundColor: RGBA = RGBA.WhiteTransparent)
  : Double => RendererSpecification = {
    def manipulatedRenderer(age: Double) = {
      // age and the coefficient vector go to FaceManipulation.manipulateShapeMesh. The pixel
      // shader is rebuilt with the manipulated mesh's normals, so shading follows the new shape,
      // while the point shader is the unchanged parameter's.
      val manipulatedMesh = FaceManipulation.manipulateShapeMesh(mesh, momo, vector, age)
      val buffer = ZBuffer(parameter.image.width, parameter.image.height, backgroundColor)
      RendererSpecification(manipulatedMesh, parameter.pointShader, parameter.shader(manipulatedMesh, color, manipulatedMesh.vertexNormals).pixelShader)
    }
    manipulatedRenderer
  }

  /**
    * Does a per-pixel blend between two pixel shaders.
    */
  def makeShaderBlendRenderer(param: RenderParameter,
                              args: RendererSpecification, firstPixelShader: PixelShader[RGBA],
                              secondPixelShader: PixelShader[RGBA]): Double => RendererSpecification = {
    def hepburnRenderer(firstFactor: Double): RendererSpecification = {
      // A shader that returns RGBA(d) everywhere, so multiplying by it scales every pixel by d.
      def constantShader(d: Double): PixelShader[RGBA] = new PixelShader[RGBA] {
        override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = RGBA(d)
      }
      def blendPixelShader(shaderA: PixelShader[RGBA], shaderB: PixelShader[RGBA], factorFirst: Double): PixelShader[RGBA] = {
        // Per pixel A·f + B·(1−f): factor 0.25 gives 25% of the first shader and 75% of the
        // second.
        shaderA * constantShader(factorFirst) + shaderB * constantShader(1-factorFirst)
      }

      // Mesh and point shader come from args, so only the pixel coloring depends on firstFactor.
      RendererSpecification(args.mesh, args.pointShader,
        blendPixelShader(firstPixelShader, secondPixelShader, firstFactor))
    }
    hepburnRenderer
  }

  /**
    * Blends between two colorizations of a mesh.
    */
  def makeColorBlendRenderer(param: RenderParameter, mesh: TriangleMesh3D,
                             colorFirst: MeshSurfaceProperty[RGBA],
                             colorSecond: MeshSurfaceProperty[RGBA]): Double => RendererSpecification = {
    def hepburnRenderer(firstFactor: Double) = {
      def blendProperty(firstFactor: Double): MeshSurfaceProperty[RGBA] = {
        new MeshSurfaceProperty[RGBA] {
          override def triangulation: TriangleList = mesh.triangulation
          override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): RGBA = {
            // firstFactor 1 gives colorFirst only, and 0 gives colorSecond only.
            colorFirst(triangleId, bcc) * firstFactor + colorSecond(triangleId, bcc) * (1f - firstFactor)
          }
        }
      }
      val shader = param.pointShader
      val property = blendProperty(firstFactor)
      // The pixel shader reads the blended property directly through onSurface instead of going
      // through param.shader.
      RendererSpecification(mesh, shader, PixelShader(property.onSurface))
    }
    hepburnRenderer
  }

  /**
    * Manipulates the shape of an image in image space.
    */
  def makeManipulatedAgeImageRenderer(parameter: RenderParameter,
                                      mesh: VertexColorMesh3D,
                                      targetImage: PixelImage[RGBA], momo: MoMo, vector: MoMoCoefficients)
  : Double => PixelImage[RGBA] = {
    // One extrapolator is created here and shared by every call of the returned function.
    val extrapolator = PoissonExtrapolator()
    def manipulatedRenderer(age: Double) = {
      // The coefficient vector is scaled by age before the manipulation, so age 0 passes a
      // zero-scaled vector.
      FaceManipulation.renderManipulation(parameter, mesh, targetImage, momo, vector * age, extrapolator)
    }
    manipulatedRenderer
  }

  /**
    * Render all frames for a parameter sequence.
    *
    * @param frameAcc handles the frames, i.e. dumps them to pngs
    * @param renderer creates frames out of the parameter sequence
    * @param parameters sequence of parameter managing the changes between frames, such as rotation angle or lighting position
    * @param parallel render in parallel?
    * @tparam A container type for the parameters
    * @return the video frame accumulator; to access the frames if kept in memory or to get their number
    */
  def renderAnimation[A](frameAcc: VideoFrameAccumulator, renderer: A => PixelImage[RGBA], parameters: IndexedSeq[A], parallel: Boolean = false): VideoFrameAccumulator = {
    // Frame numbers continue from the frames already added. In ageShape, for example, the aging
    // frames are numbered from 0, and the rotation that follows starts at the count they left, so
    // its files do not overwrite theirs.
    val offset = frameAcc.totalFrames
    // With parallel set, frames reach the accumulator in arbitrary order; the index from
    // zipWithIndex still numbers them by sequence position.
    val allFrames = if (parallel) (parameters.zipWithIndex).par else (parameters.zipWithIndex)
    allFrames.foreach { case (param, index) =>
      println(s"rendering frame=$index with parameter=$param")
      frameAcc(renderer(param), index + offset)
    }
    // Writes whatever is still buffered, so a sequence's frames are on disk when this returns.
    frameAcc.dumpFrames()
    frameAcc
  }
}

/**
  * Collecion of scripts to render frames for MOOC videos on face reconstruction.
  */
object MoocVideo {
  import MoocVideoMethods._

  def main(args: Array[String]): Unit = {
    // Initializes scalismo before any mesh or model is loaded.
    scalismo.initialize()

    // Input and param paths
    val home = Properties.envOrElse("HOME", "/home/user")
    val fitId = "subject1"
    val basedir = home + "/work/video-mooc/"
    val outputPath = new File(basedir+"output/"+fitId)
    println("reading from: " + basedir)
    println("writing to  : " + outputPath)
    val imagePath = basedir + s"data/fit/$fitId-fhd.png"
    val meshBFMPath = basedir + s"data/fit/$fitId/${fitId}_bfm.msh.gz"
    val parameterPath = basedir + s"data/fit/$fitId/$fitId.rps"

    val ageVectorPath = basedir + "data/age_add1yr_loreal_in_model2012.rps"
    val modelPathReconstructive = s"${basedir}data/model2012-reconstructive-face12-l7-to-bfm-l7-pca.h5"
    val modelPathFace12 = s"${basedir}data/model2012-face12-l7-pca.h5"

    val modelPath = basedir + "data/model2012-bfm-l7-pca.h5"

    // Frames are rendered at twice the video width and height; the accumulator downsamples each
    // one bilinearly to videoSize.
    val renderingSize = PixelImageDomain(3840, 2160)
    val videoSize = PixelImageDomain(1920, 1080)
    // Sample count requested for each animation segment.
    val framesPerUnit = 200

    // Load Data
    val rawImage = PixelImageIO.read[RGBA](new File(imagePath)).get
    // The photo and the fit parameters are both adapted to renderingSize so projected mesh points
    // line up with the resampled image.
    val image = rawImage.resample(renderingSize.width, renderingSize.height)
    val rps = {
      RenderParametersIO.fromFile(new File(parameterPath)).get
        .adaptToImageSize(renderingSize)
    }
    val momoFace12 = MoMo.load(new File(modelPathFace12)).get

    // Extract mesh and texture
    val mesh: ColorNormalMesh3D = {
      // A stored MSH mesh is preferred. Otherwise the mesh is rebuilt from the model using only
      // the fit's shape and color coefficients. Any render object other than MoMoExpressInstance
      // throws.
      if (new File(meshBFMPath).exists()) {
        fitInstanceFromMSH(GravisMeshIO.readMSHMesh(new File(meshBFMPath)).get)
      } else {
        val momo = MoMo.load(new File(modelPath)).get
        val instance = rps.renderObject match {
          case expressInstance: MoMoExpressInstance => expressInstance
          case _ => throw new Exception("expects MoMoExpressInstance")
        }
        val inst = momo.instance(MoMoCoefficients(instance.shape, instance.color))
        ColorNormalMesh3D(inst.shape, inst.color, inst.shape.vertexNormals.map(identity))
      }
    }
    val meshFace12 = GravisMeshIO.readMSHMesh(new File(basedir + s"data/fit/$fitId/${fitId}_face12_from_bfm.msh.gz")).get
    // Reads the coefficient vector from the JSON entry "morphableModel".
    val ageVectorFace12 = RenderParametersIO.fromFileWithPath[MoMoInstance](new File(ageVectorPath), "morphableModel")(RenderParameterJSONFormatV2.readMoMoInstance).get
    val momoReconstructive = MoMo.load(new File(modelPathReconstructive)).get

    // Colors the mesh surface with the photo, sampled where the fitted point shader projects each
    // point.
    val extractedTexture = TextureExtraction.imageAsTexture(mesh.shape, rps.pointShader, image)
    // Plain white coloring, used for the renderings that show only the shape.
    val shapeSurfaceColor = ConstantProperty(mesh.shape.triangulation, RGBA.White)
    val backgroundColor: RGBA = RGBA.White

    // Animation params
    val targetParam = rps.noLightAndColor.withLight(DirectionalLight(RGB(0.3), RGB(0.7), Vector(1f, 1f, 2f).normalize, RGB(0.1)))

    val halfRotationSequence = {
      val yaw = targetParam.pose.yaw
      val maxAngle = math.Pi / 2f
      def makePose(yaw: Double): Pose = targetParam.pose.copy(yaw = yaw)
      // Turns from the current yaw to yaw − π/2 with the second half of a cosine spacing, then
      // back to the start with a full cosine spacing.
      val rotateRight = cosSpaceSecondHalf(yaw, yaw - maxAngle, framesPerUnit).map(makePose)
      val rotateRightToCenter = cosSpace(yaw - maxAngle, yaw, framesPerUnit).map(makePose)
      rotateRight ++ rotateRightToCenter
    }
    val fullRotationSequence = {
      val yaw = targetParam.pose.yaw
      val maxAngle = math.Pi / 2f
      def makePose(yaw: Double): Pose = targetParam.pose.copy(yaw = yaw)
      val rotateRight = cosSpace(yaw, yaw - maxAngle, framesPerUnit).map(makePose)
      // The right-to-left segment spans π instead of π/2, so it gets twice the sample count.
      val rotateRightToLeft = cosSpace(yaw - maxAngle, yaw + maxAngle, 2*framesPerUnit).map(makePose)
      val rotateLeftToCenter = cosSpace(yaw + maxAngle, yaw, framesPerUnit).map(makePose)
      rotateRight ++ rotateRightToLeft ++ rotateLeftToCenter
    }

    def makeVideo(animationBlocks: Seq[(Int, String, VideoFrameAccumulator => Unit)]) = {
      for ((index, name, animationFn) <- animationBlocks) {
        val outName = index + "_" + name
        // Each block gets its own accumulator named "index_name". Buffer size 0 writes every frame
        // as soon as it arrives.
        val frameAcc = new VideoFrameAccumulator(outputPath, outName, videoSize, 0)
        animationFn(frameAcc)
      }
    }

    def repeatImage(acc: VideoFrameAccumulator): Unit = {
      // Adds the unmodified photo framesPerUnit times.
      for (i <- 0 until framesPerUnit) {
        acc.addFrame(image, acc.totalFrames + i)
      }
    }

    def fadeTexture(acc: VideoFrameAccumulator): Unit = {
      val targetShader = targetParam.shader(mesh.shape, shapeSurfaceColor, mesh.normal)
      val initialShader = rps.noLightAndColor.shader(mesh.shape, extractedTexture, mesh.normal)

      val fadeSpecifications = makeShaderBlendRenderer(targetParam,
        RendererSpecification(mesh.shape, initialShader.pointShader, initialShader.pixelShader),
        initialShader.pixelShader, targetShader.pixelShader)

      // Blend factors from 1 to 0: the first frame shows only the photo texture, the last only the
      // lit white shape. The photo fills pixels the mesh leaves uncovered.
      val textureFadingValues = linSpace(1, 0, framesPerUnit)
      renderAnimation(acc, (blend: Double) => fadeSpecifications(blend).render(renderingSize, image), textureFadingValues)
    }

    // Rotate away and back
    def rotateAwayAndBack(acc: VideoFrameAccumulator): Unit = {
      val maxAngle = -math.Pi / 2f
      // With maxDist 0, every distance is zero, so there is no zoom while rotating.
      val maxDist = 0.0

      val angles = cosSpace(0, maxAngle, framesPerUnit)
      val distances = cosSpace(0, maxDist, framesPerUnit)
      val angDists = angles.zip(distances)
      // Maps yaw to the textured shader's weight: yaw 0 gives 0 (plain shading only), −π/4 gives
      // 0.5, and −π/2 gives 1 (texture only).
      def camToFadingValue(cam: Camera): Double = (cam.yaw / maxAngle)

      // First half: the photo-backed renderer turns the camera from 0 to −π/2 with its background
      // quad at distance 100; tupled lets it take the (angle, distance) pairs.
      val hepburner = makeHepburnRenderer(targetParam.noLightAndColor, mesh.shape, extractedTexture, image, 100, backgroundColor)
      renderAnimation(acc, hepburner.tupled, angDists, parallel = true)

      val camSpecsTextured = makeCameraRenderer(targetParam.noLightAndColor, mesh.shape, extractedTexture)
      val camSpecsPlain = makeCameraRenderer(targetParam, mesh.shape, shapeSurfaceColor)

      // fade from the textured to the plain shader depending on the camera yaw
      def rendererWithFG(cam: Camera): PixelImage[RGBA] = {

        val fadeSpecifications = makeShaderBlendRenderer(targetParam,
          RendererSpecification(mesh.shape, camSpecsTextured(cam).pointShader, camSpecsTextured(cam).pixelShader),
          camSpecsTextured(cam).pixelShader, camSpecsPlain(cam).pixelShader)

        fadeSpecifications(camToFadingValue(cam)).render(renderingSize, backgroundColor)
      }


      // Second half: back from −π/2 to 0 using the first half of a cosine spacing.
      val anglesBack = cosSpaceFirstHalf(maxAngle, 0, framesPerUnit)
      val distancesBack = cosSpaceFirstHalf(maxDist, 0, framesPerUnit)
      println(anglesBack.size + " " + angles.size)
      // use zoom and face rotation to keep face size constant
      val angDistsBack = anglesBack.zip(distancesBack)
      // The same orbit as in makeHepburnRenderer: the camera turns about the y axis around the
      // face translation and takes the angle as its yaw.
      val camPositions = angDistsBack.map{case (angle, distance) =>
        val camVec = targetParam.camera.translation + Vector(0, 0, distance)
        val faceToCamera = camVec - targetParam.pose.translation
        val faceToCameraNow =  Rotation3D(angle, Vector(0, 1, 0)).apply(faceToCamera)
        val t = faceToCameraNow - faceToCamera

        targetParam.camera.copy(translation = t + camVec, yaw = angle)
      }

      // Renders into the same accumulator, so these frames are numbered after the first half's.
      renderAnimation(acc, rendererWithFG, camPositions, parallel = true)
    }

    // Rotate shape
    def rotateShape(acc: VideoFrameAccumulator): Unit = {
      val poseSpecification = makePoseRenderer(targetParam, mesh.shape, shapeSurfaceColor)

      // The white shape turns right and back over backgroundColor.
      renderAnimation(acc, (pose: Pose) => poseSpecification(pose).render(renderingSize, backgroundColor), halfRotationSequence, parallel = true)
    }

    // Age shape
    def ageShape(acc: VideoFrameAccumulator): Unit = {
      val ageSpecs = makeManipulatedAgeShapeRenderer(targetParam, mesh.shape, shapeSurfaceColor, momoReconstructive, ageVectorFace12.coefficients)
      // The shape is aged over 0 to 60 times the age vector, using the reconstructive model with
      // the face12 age vector.
      val ages = linSpace(0, 60, framesPerUnit)
      renderAnimation(acc, (age: Double) => ageSpecs(age).render(renderingSize, backgroundColor), ages, parallel = true)

      // Rotate aged shape
      val oldMesh = ageSpecs(ages.last).mesh
      val poseSpecs = makePoseRenderer(targetParam, oldMesh, shapeSurfaceColor)
      renderAnimation(acc, (pose: Pose) => poseSpecs(pose).render(renderingSize, backgroundColor), fullRotationSequence, parallel = true)
    }

    def ageImage(acc: VideoFrameAccumulator): Unit = {
      // Age image
      val imageAges = linSpace(0, 60, framesPerUnit)
      val colorMesh: VertexColorMesh3D = meshFace12.vertexColorMesh.get
      // Parameters and photo are both adapted to videoSize, so these frames are made at video size
      // and need no resampling.
      val rpsVideoSize = rps.adaptToImageSize(videoSize)
      val iamgeVideoSize = image.resample(videoSize.width, videoSize.height)
      val ageImageRenderer = makeManipulatedAgeImageRenderer(rpsVideoSize, colorMesh, iamgeVideoSize, momoFace12, ageVectorFace12.coefficients)
      // Rendered sequentially, so frames arrive in order.
      renderAnimation(acc, ageImageRenderer, imageAges, parallel = false)
    }

    // Blocks run in Seq order, so the image aging renders first even though its file prefix is 4.
    makeVideo(Seq(
      (4, "age-image", ageImage _),
      (1, "rotate-away", rotateAwayAndBack _),
      (2, "rotate-shape", rotateShape _),
      (3, "age-shape", ageShape _)
    ))
  }
}
