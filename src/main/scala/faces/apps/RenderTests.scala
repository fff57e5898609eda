/*
 * Runs three standalone checks of the face rendering and image code. RenderTests loads a
 * vertex-colored mean mesh and builds square render parameters with ambient/diffuse light. It then
 * prints where labelled landmarks and several camera frustums project, renders centered, shifted
 * and orthographic views into z-buffers, writes them to /tmp and shows them. TransformationTests
 * prints how rotations and a translation act on points, vectors and 4x4 matrices. ImageTests
 * builds, maps, writes, reads back, mutates and interpolates small RGBA images.
 */
package faces.apps

import java.io.File

import faces.color.{RGB, RGBA}
import faces.gui.GUIBlock._
import faces.gui.ImagePanel
import faces.image.{PixelImageIO, PixelImage, ImageBuffer}
import faces.image.PixelImageConversion.BufferedImageConverterRGBA
import faces.mesh._
import faces.parameters._
import faces.render._
import faces.utils.Utilities
import scalismo.geometry._
import scalismo.mesh.BarycentricCoordinates

/** Renders the textured head model to file with different frustums.
  */
object RenderTests extends App {

  /**
   * The .get throws if the mesh file cannot be read, which stops the App before any rendering.
   */
  val mshmesh = GravisMeshIO.readMSHMesh(new File("/home/user/data/mesh/mean2012.msh.gz")).get

  // square default parameters with centered principal point and ambient/diffuse light
  val rps = {
    val light = SphericalHarmonicsLight.fromAmbientDiffuse(RGB(0.2), RGB(0.8), Vector(0.5, 0.0, 0.5))
    RenderParameter.defaultSquare.copy(
      environmentMap = light,
      camera = RenderParameter.defaultSquare.camera.copy(principalPoint = Vector(0.0, 0.0)))
  }

  val mesh = mshmesh.triangleMesh
  /**
   * The vertex color is an Option, and .get fails for a mesh without per-vertex colors, which the
   * shader below needs.
   */
  val color = mshmesh.getVertexColor.get
  val normals = mesh.vertexNormals
  val shader = rps.shader(mesh, color, normals)

  /**
   * The render transform maps world points to image coordinates, so each println pairs a labelled
   * head point with its projected position.
   */
  val t = rps.renderTransform
  val chinTip = Point(0,-73,102)
  val imChinTip = t(chinTip)
  println(s"chin tip: $chinTip -> $imChinTip")

  val noseTip = Point(0, 1, 131)
  val imNoseTip = t(noseTip)
  println(s"nose tip: $noseTip -> $imNoseTip")

  val rightEye = Point(-30, 30, 95)
  val imRightEye = t(rightEye)
  println(s"right eye: $rightEye -> $imRightEye")

  val leftEye = Point(30, 30, 95)
  val imLeftEye = t(leftEye)
  println(s"left eye: $leftEye -> $imLeftEye")

  // shader for depth buffer image
  val depthShader = new PixelShader[RGBA] {
    override def apply(triangleId: scalismo.mesh.TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {
      // Depth maps linearly, so z=1000 gives 0 and z=700 gives 1. For example, z=850 gives
      // dz=-150, which times -1/300 is 0.5. Values outside the range are clamped.
      val dz = screenCoordinates.z - 1000.0
      val scale = -1.0 / (1000.0 - 700.0)
      val value = scale * dz
      RGBA(value).clamped
    }
  }

  // print frustum parameters of various cameras
  val f = rps.frustum
  println(s"defaultSquare: $f")
  // These lines vary focal length, sensor size and near/far planes. "real" and "intended" differ
  // only in sensor size (100 vs 2), and "fix" builds with near 1 before setting near to 100.
  println(s"default real: ${Frustum.fromFocalWithSensor(7.5, Vector(100.0, 100.0), 100.0, 15000.0)}")
  println(s"default intended: ${Frustum.fromFocalWithSensor(7.5, Vector(2.0, 2.0), 100.0, 15000.0)}")
  println(s"default fix: ${Frustum.fromFocalWithSensor(7.5, Vector(100.0, 100.0), 1.0, 15000.0).withNear(100.0)}")
  println(s"DX/35mm ${Frustum.fromFocalWithSensor(35.0, Vector(23.6, 15.8), 100.0, 10000.0)}")
  println(s"FX/50mm ${Frustum.fromFocalWithSensor(50.0, Vector(36.0, 24.0), 100.0, 10000.0)}")
  println(s"100/140mm ${Frustum.fromFocalWithSensor(140.0, Vector(100.0, 100.0), 100.0, 10000.0)}")
  println(s"100/375mm ${Frustum.fromFocalWithSensor(375.0, Vector(100.0, 100.0), 100.0, 10000.0)}")

  // render with different cams
  val frust = rps.frustum.withCenter(Point(-0.5, 0.5)).withCenter(Point(0.5, 0.0))
  val perspShader = new FrustumPinholeProjection(frust).pointShader(rps.modelViewTransform)
  /**
   * The centered image uses the shader's own point shader, while the next render swaps in only the
   * shifted-frustum projection and keeps the same pixel shader. Each buffer starts transparent
   * black, so pixels no triangle covers stay transparent.
   */
  val imgPersp = Utilities.time("direct triangles: ")(TriangleRenderer.renderMesh(mesh, shader.pointShader, shader.pixelShader,
    ZBuffer[RGBA](rps.image.width, rps.image.height,
      RGBA.BlackTransparent)).toImage)
  val imgPerspOffCenter = TriangleRenderer.renderMesh(mesh, perspShader, shader.pixelShader,
    ZBuffer[RGBA](rps.image.width, rps.image.height, RGBA.BlackTransparent)).toImage

  val orthoFrust = rps.frustum.closestOrthographic(1000.0)
  /**
   * The orthographic view reuses the model-view transform, pixel shader and image size, so the
   * three images are directly comparable.
   */
  val orthoShader = new FrustumOrthographicProjection(orthoFrust).pointShader(rps.modelViewTransform)
  val imgOrtho = TriangleRenderer.renderMesh(mesh, orthoShader, shader.pixelShader,
    ZBuffer[RGBA](rps.image.width, rps.image.height, RGBA.BlackTransparent)).toImage

  // write to file
  PixelImageIO.write(imgPersp, new File("/tmp/rendering-persp-center.png")).get
  // Each .get throws if writing the PNG fails.
  PixelImageIO.write(imgPerspOffCenter, new File("/tmp/rendering-persp-offcenter.png")).get
  PixelImageIO.write(imgOrtho, new File("/tmp/rendering-ortho.png")).get

  // display
  shelf(
    ImagePanel(imgPersp.map(_.toRGB)),
    ImagePanel(imgOrtho.map(_.toRGB)),
    ImagePanel(imgPerspOffCenter.map(_.toRGB))
  ).displayInNewFrame("Frustum Renderings")

  println("rendering finished")
}

object TransformationTests extends App {

  val p = RenderParameter.default
  val t = p.renderTransform
  val x = Point(100, 100, 100)
  val x1 = t(x)
  println(s"$x -> $x1")

  /**
   * r2.inverted equals r1, so the composite on the vector line rotates by 180° about x and turns
   * (0,1,0) into (0,-1,0).
   */
  val r1 = new Rotation3D(math.Pi / 2, Vector3D.unitX)
  val r2 = new Rotation3D(-math.Pi / 2, Vector3D.unitX)
  val t1 = new Translation3D(Vector(0.0, 2.0, -1.0))
  /**
   * t2 reverses t1, so its matrix carries the offset (0,-2,1).
   */
  val t2 = t1.inverted
  val points = IndexedSeq(Point(0.0, 1.0, 1.0), Point(5.0, 0.0, 0.0))
  val vectors = IndexedSeq(Vector(1.0, 0.0, 0.0), Vector(0.0, 1.0, 0.0), Vector(0.0, 0.0, 1.0))

  println (s"rotation matrix: ${r1.rotationMatrix}")

  // points are transformed
  val tPoints = points.map(r1(_))
  for (pair <- points.zip(points.map(r1(_)))) println(s"point: ${pair._1} -> ${pair._2}")

  // vectors are transformed
  val tVectors = vectors.map(r1(_))
  for (pair <- vectors.zip(vectors.map(r1(_)))) println(s"vector: ${pair._1} -> ${pair._2}")

  for (pair <- vectors.zip(vectors.map((r1 compose r2.inverted) (_)))) println(s"vector: ${pair._1} -> ${pair._2}")

  println(s"matrix: r1\n${r1.matrix4.toString}")
  println(s"matrix: r2\n${r2.matrix4.toString}")
  println(s"matrix: t1\n${t1.matrix4.toString}")
  println(s"matrix: t2\n${t2.matrix4.toString}")
}

object ImageTests {

  def main (args: Array[String]) {

    val im1 = PixelImage(10, 10, (x, y) => RGBA.White)
    // A pixel is white when exactly one coordinate is odd, giving a checkerboard. For example,
    // (1,0) is white and (1,1) is black.
    val im2 = PixelImage(100, 100, (x, y) => if ((x%2 + y%2) == 1) RGBA.White else RGBA.Black)

    // functional ops
    val im3 = im1.map(c => RGBA(c.gray, 0, 0, 1))
    // Columns 31 to 59 become transparent black, and every other pixel is copied from im2.
    val im4 = PixelImage(im2.domain, (x, y) => if (x > 30 && x < 60) RGBA.BlackTransparent else im2(x, y))

    // file IO
    val writeSuccess = PixelImageIO.write(im1, new File("/tmp/im1.png")).get
    PixelImageIO.write(im2, new File("/tmp/im2.png")).get
    PixelImageIO.write(im4, new File("/tmp/im4.png")).get

    // buffer & access
    val b3 = im4.buffer

    // This reads back the file written above, so that write must run first.
    val im6 = PixelImageIO.read[RGBA](new File("/tmp/im4.png")).get
    println(s"img6 size: ${im6.domain}")

    // mutation
    val b1 = ImageBuffer.makeInitializedBuffer(100, 100)(RGBA.White)
    // The assignment is Scala sugar for b1.update(10,10,…), the same call used two lines below
    // after toImage.
    b1(10,10) = RGBA(1,0,0,1)
    val im7 = b1.toImage
    b1.update(10, 10, RGBA(0,1,0,1))

    // sub-pixel access
    val im8 = im7.interpolate
    // The four pixels around (20.5, 20.5) are all white, since only (10,10) differs from the white
    // fill.
    println(s"im8: (20.5, 20.5)=${im8(20.5, 20.5)}")

  }
}
