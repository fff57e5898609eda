/*
 * Loads a fitted face (render parameters, mesh, target image and a fit overlay) plus a morphable
 * model, and renders three numbered PNG frame sequences. The first scales a coefficient vector up
 * to full strength and back down. The second blends the overlay into a re-render of the fit. The
 * third orbits and pulls back the camera while the target image is projected as texture onto the
 * face mesh and onto a background plane behind it. Renderers are built once as closures holding
 * the textures and plane, then called per frame from parallel loops; frames are buffered and
 * written by VideoFrameAccumulator.
 */
package faces.apps

import java.io.File
import scalismo.geometry._
import scalismo.mesh._
import scalismo.io.MeshIO

import faces.color.RGBA
import faces.utils.Utilities._
import faces.mesh._
import faces.momo.MoMoCoefficients
import faces.parameters._
import faces.render._
import faces.warp.PoissonExtrapolator
import GravisMeshIO._
import faces.parameters.io.{RenderParameterJSONFormatV2, RenderParametersIO}
import faces.image.{PixelImage, PixelImageIO}
import faces.manipulation.FaceManipulation
import faces.momo.MoMo
import faces.render.PixelShaders.PropertyShader
import faces.render.TextureExtraction._

object Hepburn {

  /**
   * Separate entry point that reads a mesh, pairs it with the model's mean colour and writes the
   * model coefficients found for it to a parameter file; each .get throws if loading or writing
   * fails.
   */
  def extractVector(): Unit = {
    val modelPath = "/export/faces/model/model2012.2/statismo-0.9/model2012-face12-l7-rms.h5"
    val model = MoMo.load(new File(modelPath)).get
    val mesh = MeshIO.readMesh(new File("/home/user/work/UniNacht2015/smile_down.vtk")).get
    val colorMesh = new VertexColorMesh3D(mesh, model.mean.color)
    val coeffs = model.coefficients(colorMesh)

    println("writing vector")
    // Stored under the "morphableModel" key with the V2 writer, the same key and format that main
    // reads back with readMoMoInstance.
    RenderParametersIO.toFileWithPath(MoMoInstance(coeffs.shape.toArray,coeffs.color.toArray, modelPath), new File("/home/user/work/UniNacht2015/smile_down.rps"), "morphableModel", RenderParameterJSONFormatV2.writeMoMoInstance).get
  }

  /**
   * convenience function for transforming a given point using the (forward) transform defined by the given RenderParameter.
   */
  def parametricTransform(parameter: RenderParameter)(x3d: Point[_3D]): Point[_3D] = {
    // Only the x and y of the result are used by the renderers below, as image coordinates of a
    // mesh point.
    parameter.renderTransform(x3d)
  }

  /**
   * Inverse projection from the image plane to 3D space, where the z coordinate is given by z
   */
  def inverseProjection(parameter: RenderParameter)(x: Point[_2D], z: Double): Point[_3D] = {
    // The renderers call this for the four image corners at one shared depth z to place the
    // background plane in 3D.
    parameter.projectionTransform.inverse(Point(x.x, x.y, z))
  }

  /**
   * Converts an MSH mesh into a ColorNormalMesh3D
   */
  def fitInstanceFromMSH(msh: GravisMSH.MSHMesh): ColorNormalMesh3D = {
    val color = msh.getVertexColor.getOrElse(ConstantProperty(msh.triangleMesh.triangulation, RGBA.White)) // if no vertex colors are present, use white
    val normals = msh.triangleMesh.vertexNormals.map(n => n)
    new ColorNormalMesh3D(msh.triangleMesh, color, normals)
  }

  /**
   * Creates a renderer for the Hepburn visualization. Returns a function taking (angle, distance) as parameters.
   */
  def makeHepburnRenderer (
    fitParameter: RenderParameter,
    fitInstance: TriangleMesh3D,
    targetImage: PixelImage[RGBA],
    distance: Double) = {

    val pointShader = fitParameter.pointShader
    imageAsTexture(fitInstance, pointShader, targetImage, RGBA.RGBAOperations)

    val t3dTo2d = parametricTransform(fitParameter) _

    // Points stay index-aligned with the mesh vertices, so each vertex gets the image position it
    // projected to in the fit and samples the pixel it covered.
    val projectedPoints = fitInstance.pointSet.points.map { p =>
      val p2d = t3dTo2d(p)
      Point(p2d.x, p2d.y)
    }.toIndexedSeq

    // image coordinates of the projected points as texture coordinates
    val projectedUVPoints = projectedPoints.map { p => TextureMappedProperty.imageCoordinatesToUV(p, targetImage.width, targetImage.height) }
    val imageTextureMap = SurfacePointProperty(fitInstance.triangulation, projectedUVPoints)
    val texture = TextureMappedProperty(fitInstance.triangulation, imageTextureMap, targetImage, RGBA.RGBAOperations)

    // Mapping the image corners back to 3D at depth z yields a plane that fills the fitted view
    // exactly.
    val t2dTo3d = inverseProjection(fitParameter) _
    // The z value for the background plane is its depth: 'distance' behind the face, seen from the camera
    val z = fitParameter.camera.translation.z - fitParameter.pose.translation.z + distance

    // Vertex order tl, bl, br, tr gives indices 0 to 3, which the triangle cells and the UV list
    // on the next lines rely on.
    val tl = t2dTo3d(Point(0, 0), z)
    val tr = t2dTo3d(Point(targetImage.width - 1, 0), z)
    val bl = t2dTo3d(Point(0, targetImage.height - 1), z)
    val br = t2dTo3d(Point(targetImage.width - 1, targetImage.height - 1), z)

    // Triangles (tl, bl, tr) and (bl, br, tr) together cover the quad.
    val bgMeshShape = TriangleMesh3D(IndexedSeq(tl, bl, br, tr), TriangleList(IndexedSeq(TriangleCell(0, 1, 3), TriangleCell(1, 2, 3))))
    // tl gets (0,1), bl (0,0), br (1,0) and tr (1,1), so v runs upward while image rows run
    // downward.
    val bgTexture = TextureMappedProperty(bgMeshShape.triangulation, SurfacePointProperty(bgMeshShape.triangulation, IndexedSeq(Point(0, 1), Point(0, 0), Point(1, 0), Point(1, 1))), targetImage, RGBA.RGBAOperations)
    val bgMesh = ColorMesh3D(bgMeshShape, bgTexture)

    /** renders (texturedFG, texturedBG)
      */
    def rendererWithFG(rotation: Double, distance: Double) = {
      val axis = Vector(0, 1, 0)
      val camVec = fitParameter.camera.translation + Vector(0, 0, distance)
      val faceToCamera = camVec - fitParameter.pose.translation
      // Rotating the face-to-camera vector about the vertical axis and adding the difference t
      // orbits the camera around the face's pose translation; at rotation 0, t is zero and the
      // camera just moves back by distance along z.
      val faceToCameraNow = Rotation3D(rotation, axis)(faceToCamera)
      val t = faceToCameraNow - faceToCamera

      // Yaw is set to the same angle as the orbit.
      val camera = fitParameter.camera.copy(
        translation = t + camVec,
        yaw = rotation
      )
      val rps = fitParameter.copy(camera = camera)

      // The plane is drawn with a neutral pose so it moves only with the camera, while the face
      // keeps its fitted pose.
      val pointShaderBG = rps.copy(pose = Pose.neutral).pointShader
      val pointShaderFG = rps.pointShader

      // Pixels hit by neither mesh stay transparent black.
      val buffer = ZBuffer(
        targetImage.width,
        targetImage.height,
        RGBA.BlackTransparent)

      // Both meshes go into one z-buffer, so the face hides the plane wherever it lies in front of
      // it.
      TriangleRenderer.renderMesh(bgMesh.shape, pointShaderBG, PropertyShader(bgTexture), buffer)
      TriangleRenderer.renderMesh(fitInstance, pointShaderFG, PropertyShader(texture), buffer)
      buffer.toImage
    }

    { (rotation: Double, dist: Double) => rendererWithFG(rotation, dist) }
  }

  /**
   * Creates a renderer blending the extracted foreground and the fit color. Returns a function taking (mixture) as a parameter.
   */
  def makeFitToExtractedInterpolator (
    fitParameter: RenderParameter,
    fitInstance: TriangleMesh3D,
    fitColor: MeshSurfaceProperty[RGBA],
    targetImage: PixelImage[RGBA],
    distance: Double) = {

    val pointShader = fitParameter.pointShader
    imageAsTexture(fitInstance, pointShader, targetImage, RGBA.RGBAOperations)

    val t3dTo2d = parametricTransform(fitParameter) _

    val projectedPoints = fitInstance.pointSet.points.map { p =>
      val p2d = t3dTo2d(p)
      Point(p2d.x, p2d.y)
    }.toIndexedSeq

    // image coordinates of the projected points as texture coordinates
    val projectedUVPoints = projectedPoints.map { p => TextureMappedProperty.imageCoordinatesToUV(p, targetImage.width, targetImage.height) }
    val imageTextureMap = SurfacePointProperty(fitInstance.triangulation, projectedUVPoints)
    val texture = TextureMappedProperty(fitInstance.triangulation, imageTextureMap, targetImage, RGBA.RGBAOperations)

    val t2dTo3d = inverseProjection(fitParameter) _
    // The z value for the background plane is its depth: 'distance' behind the face, seen from the camera
    val z = fitParameter.camera.translation.z - fitParameter.pose.translation.z + distance

    val tl = t2dTo3d(Point(0, 0), z)
    val tr = t2dTo3d(Point(targetImage.width - 1, 0), z)
    val bl = t2dTo3d(Point(0, targetImage.height - 1), z)
    val br = t2dTo3d(Point(targetImage.width - 1, targetImage.height - 1), z)

    println(s"3d points of bg mesh: left=${tl.x}, right=${tr.x}, top=${tl.y}, bottom=${bl.y}")

    val bgMeshShape = TriangleMesh3D(IndexedSeq(tl, bl, br, tr), TriangleList(IndexedSeq(TriangleCell(0, 1, 3), TriangleCell(1, 2, 3))))
    val bgTexture = TextureMappedProperty(bgMeshShape.triangulation, SurfacePointProperty(bgMeshShape.triangulation, IndexedSeq(Point(0, 1), Point(0, 0), Point(1, 0), Point(1, 1))), targetImage, RGBA.RGBAOperations)
    val bgMesh = ColorMesh3D(bgMeshShape, bgTexture)

    /** renders the fit to extracted interpolated
      */
    def rendererWithFGInterpolated (mixture: Double) = {

      // Per surface point, mixture 0 gives the fit colour, 1 the image texture, and 0.25 gives
      // 0.25 of the texture plus 0.75 of the fit; the same triangle ids must address fitColor and
      // texture.
      val interpolatedColor = new MeshSurfaceProperty[RGBA] {
        override def triangulation = fitColor.triangulation
        override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates) = {
          val fit = fitColor(triangleId, bcc)
          val ext = texture(triangleId, bcc)
          ext * mixture + fit * (1.0 - mixture)
        }
      }

      // Camera is left as fitted, so only the face colour varies between frames.
      val pointShaderBG = fitParameter.copy(pose = Pose.neutral).pointShader
      val pointShaderFG = fitParameter.pointShader

      val buffer = ZBuffer(
        targetImage.width,
        targetImage.height,
        RGBA.BlackTransparent)

      TriangleRenderer.renderMesh(bgMesh.shape, pointShaderBG, PropertyShader(bgTexture), buffer)
      TriangleRenderer.renderMesh(fitInstance, pointShaderFG, PropertyShader(interpolatedColor), buffer)
      buffer.toImage
    }

    { mixture: Double => rendererWithFGInterpolated(mixture) }
  }

  /**
   * Curried so main can fix everything except strength; strength 0 zeroes both shape and colour
   * coefficients, and 0.5 halves them.
   */
  def manipulationRenderer(fitParameter: RenderParameter, mesh: VertexColorMesh3D, targetImage: PixelImage[RGBA], model: MoMo, manipulationVector: MoMoCoefficients)(manipulationStrength: Double): PixelImage[RGBA] = {
    val manipulation = MoMoCoefficients(manipulationVector.shape :* manipulationStrength, manipulationVector.color :* manipulationStrength)
    FaceManipulation.renderManipulation(fitParameter, mesh, targetImage, model, manipulation, PoissonExtrapolator())
  }

  def main(args: Array[String]) {
    // Scalismo must be initialised before any model or mesh operation below.
    scalismo.initialize()

    val path = new File("/home/user/work/UniNacht2015/subject")
    val fitFile = "subject.rps"
    val fitImage = "subject.png"
    val fitInstanceFile = "subject_face12.msh.gz"
    val fitImageOverlay = "subject_fit.png"

    val videoPath = new File("/home/user/work/UniNacht2015/video")

    val fitParameter = RenderParametersIO.fromFile(new File(path, fitFile)).get
    val fitInstance = fitInstanceFromMSH(readMSHMesh(new File(path, fitInstanceFile)).get)
    val targetImage = PixelImageIO.read[RGBA](new File(path, fitImage)).get
    val fitOverlay = PixelImageIO.read[RGBA](new File(path, fitImageOverlay)).get

    val model = MoMo.load(new File("/export/faces/model/model2012.2/statismo-0.9/model2012-face12-l7-rms.h5")).get

    println("data loaded. starting rendering")

    val manipAcc = new VideoFrameAccumulator(videoPath, "zwinkern", 10)

    {
      val manipulationVector = RenderParametersIO.fromFileWithPath(new File("/home/user/work/UniNacht2015/zwinkern.rps"), "morphableModel")(RenderParameterJSONFormatV2.readMoMoInstance).get.coefficients
      // Averaging per surface point turns the mesh's colour into one colour per vertex, as
      // VertexColorMesh3D needs.
      val colorFit = VertexColorMesh3D(fitInstance.shape, SurfacePointProperty.averagedPointProperty(fitInstance.shape.triangulation, fitInstance.color))

        val manipulator = manipulationRenderer(fitParameter, colorFit, targetImage, model, manipulationVector) _

        val manipulationFrames = 5

         val maxManipulation = 1.0f
        val manips = linSpace(0.0, maxManipulation, manipulationFrames)

        (manips ++ manips.reverse).zipWithIndex.par.foreach{ case (m, index) =>
          println(s"manipulation m=$m")
          manipAcc(manipulator(m), index+1)
        }

        // Writes the frames still buffered below the flush threshold.
        manipAcc.dumpFrames()
    }

    // Background plane sits 10 units behind the face.
    val hepburnRenderer = makeHepburnRenderer(fitParameter, fitInstance.shape, targetImage, 10)

    val blendAcc = new VideoFrameAccumulator(videoPath, "blend", 10)
    // With rotation 0 and distance 0 the camera is unchanged, so this is the re-render of the
    // fitted view.
    val firstTarget = hepburnRenderer(0, 0)
    // mix 0 yields the overlay and 1 the render; it reads fitOverlay at every pixel of
    // firstTarget's domain, so the overlay must be at least that large.
    val fitToImageMixer =  { mix: Double => PixelImage(firstTarget.domain, {(x: Int, y: Int) => firstTarget(x,y) * mix + fitOverlay(x,y) * (1.0-mix) }).withAccessMode(firstTarget.accessMode) }
    val blendFrames = 20
    val blends = linSpace(0, 1, blendFrames)
    blends.zipWithIndex.par.foreach{ case (f, index) =>
      println(s"blend frame blend=$f")
      blendAcc(fitToImageMixer(f), index+1)
    }

    blendAcc.dumpFrames()

    val hepburnAcc = new VideoFrameAccumulator(videoPath, "hepburn", 2)

    val frames = 50
    val maxAngle = - Math.PI / 3.0
    val maxDist = 200.0

    val angles = linSpace(0, maxAngle, frames)
    val distances = linSpace(0, maxDist, frames)
    val angDists = angles.zip(distances)
      (angDists ++ angDists.reverse).zipWithIndex.par.foreach{ case ((phi, distance), index) =>
      println(s"rendering angle phi=$phi")
      hepburnAcc(hepburnRenderer(phi, distance), index+1)
    }

    println("finished rendering. writing frames")

    hepburnAcc.dumpFrames()
  }

  /**
   * Collects frames from concurrent callers and writes them as PNGs whenever more than bufferSize
   * are held; with bufferSize 10, adding the 11th frame writes all 11 and empties the buffer. The
   * caller must call dumpFrames at the end for any remainder.
   */
  private class VideoFrameAccumulator(path: File, filename: String, bufferSize: Int = 32) {
    /**
     * count is the caller's frame number, used for the file name rather than the arrival order.
     */
    private case class Frame(val image: PixelImage[RGBA], val count: Int)
    private val frameBuffer = collection.mutable.ListBuffer[Frame]()
    private var total = 0

    def apply(image: PixelImage[RGBA], frameCount: Int): Unit = {
      addFrame(image, frameCount)
    }

    def addFrame(frame: PixelImage[RGBA], frameCount: Int): Unit = {
      // Locks the buffer because the parallel loops in main add frames from several threads at
      // once.
      frameBuffer.synchronized {
        frameBuffer += Frame(frame, frameCount)
        total += 1

        if (frameBuffer.size > bufferSize) {
          // Calls dumpFrames while holding the lock; JVM monitors are re-entrant, so taking the
          // same lock again there does not block.
          dumpFrames()
        }
      }
    }

    /**
     * Files are written under the lock, so other threads adding frames wait until the write ends;
     * returns the number of frames written.
     */
    def dumpFrames(): Int = {
      def dumpFrame(frame: Frame): Unit = {
        // For count 3 and filename "blend" this gives blend-00000003.png; zero padding keeps name
        // order equal to frame order.
        val file = new File(path, f"${filename}-${frame.count}%08d.png")
        PixelImageIO.write[RGBA](frame.image, file)
      }

      frameBuffer.synchronized {
        frameBuffer.foreach(dumpFrame _)
        val totalFrames = frameBuffer.size
        frameBuffer.clear()
        totalFrames
      }
    }

    /**
     * Counts every frame ever added; it is not reset when frames are written.
     */
    def totalFrames = total
  }
}
