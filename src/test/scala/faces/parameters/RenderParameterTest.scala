package faces.parameters

import breeze.linalg.DenseVector
import faces.color.{RGB, RGBA}
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{ConstantProperty, TriangleCell, TriangleList, TriangleMesh3D}

class RenderParameterTest {

  private def assertPoint(expected: Point[_3D], actual: Point[_3D]): Unit =
    assertEquals(0.0, (expected - actual).norm, 1e-9)

  @Test def knownPointsThroughTheRenderTransform(): Unit = {
    val p = RenderParameter.defaultSquare // 512 x 512, 7.5 mm lens on a 2 mm sensor, object 1 m away
    assertPoint(Point(255.5, 255.5, 1000.0), p.renderTransform(Point(0.0, 0.0, 0.0)))
    // 10 units right and 20 up at 1 m: 0.075 and 0.15 of the half image (256 pixels), y pointing down
    val image = Point(255.5 + 19.2, 255.5 - 38.4, 1000.0)
    assertPoint(image, p.renderTransform(Point(10.0, 20.0, 0.0)))
    assertPoint(Point(10.0, 20.0, -1000.0), p.projectionTransform.inverse(image))
    // the optical axis meets the image at the principal point, here half way to the right border
    assertPoint(Point(383.5, 255.5, 1000.0), p.copy(camera = p.camera.copy(principalPoint = Vector(0.5, 0.0))).renderTransform(Point(0.0, 0.0, 0.0)))
    // a camera orbiting the object by 0.3 about y and turned by the same yaw still sees it in the centre
    val orbit = p.camera.copy(translation = Vector(1000 * math.sin(0.3), 0.0, 1000 * math.cos(0.3) - 1000), yaw = 0.3)
    assertPoint(Point(255.5, 255.5, 1000.0), p.copy(camera = orbit).renderTransform(Point(0.0, 0.0, 0.0)))
    // orthographic: the scale at the object's origin, for every depth
    assertPoint(Point(274.7, 217.1, 900.0), p.copy(camera = p.camera.copy(orthographic = true)).renderTransform(Point(10.0, 20.0, 100.0)))
  }

  @Test def rendersAlbedoWithoutLightAndShadesWithADirectionalLight(): Unit = {
    val mesh = TriangleMesh3D(IndexedSeq(Point(-100.0, -100.0, 0.0), Point(100.0, -100.0, 0.0), Point(0.0, 100.0, 0.0)), TriangleList(IndexedSeq(TriangleCell(0, 1, 2))))
    val albedo = ConstantProperty(mesh.triangulation, RGBA(0.2, 0.4, 0.6))
    def render(p: RenderParameter) = ParametricRenderer.renderParameterMesh(p, mesh, albedo, mesh.vertexNormals, RGBA.BlackTransparent)
    val plain = render(RenderParameter.defaultSquare.noLightAndColor)
    assertEquals(0.0, (plain(256, 256) - RGBA(0.2, 0.4, 0.6)).toRGB.sum.abs + (plain(256, 256).a - 1.0).abs, 1e-9)
    assertEquals(RGBA.BlackTransparent, plain(5, 5))
    val lit = render(RenderParameter.defaultSquare.withLight(DirectionalLight(RGB(0.3), RGB(0.5), Vector(0.0, 0.0, 1.0), RGB.Black)))
    assertEquals(0.32, lit(256, 256).g, 1e-9)
  }

  @Test def vectorizersRoundTrip(): Unit = {
    val cam = Camera.default.copy(focalLength = 50.0, principalPoint = Vector(0.1, -0.2))
    val cam2 = CameraFitVectorizer.fromVector(CameraFitVectorizer.toVector(cam), Camera.default)
    assertEquals(50.0, cam2.focalLength, 1e-9)
    assertEquals(cam.copy(focalLength = cam2.focalLength), cam2)
    val pose = Pose(1.0, Vector(1.0, 2.0, 3.0), 0.1, 0.2, 0.3)
    assertEquals(pose, PoseFitVectorizer.fromVector(PoseFitVectorizer.toVector(pose), Pose.neutral))
    val light = SphericalHarmonicsLight.fromAmbientDiffuse(RGB(0.2), RGB(0.8), Vector(0.5, 0.0, 0.5))
    assertEquals(light, SHLightFitVectorizer(9).fromVector(SHLightFitVectorizer(9).toVector(light), SphericalHarmonicsLight.ambientWhite))
    // a shorter vectorizer sets only the first coefficients and keeps the rest of the blueprint
    val mixed = SHLightFitVectorizer(1).fromVector(DenseVector(1.0, 2.0, 3.0), light)
    assertEquals(Vector(1.0, 2.0, 3.0), mixed.coefficients(0))
    assertEquals(light.coefficients.tail, mixed.coefficients.tail)
  }
}
