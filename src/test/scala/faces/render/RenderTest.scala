package faces.render

import faces.color.{RGB, RGBA}
import faces.parameters.SphericalHarmonicsLight
import faces.render.PixelShaders.{OrenNayarShader, PropertyShader, SphericalHarmonicsLambertShader}
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry._
import scalismo.mesh._

class RenderTest {
  /** the mesh is given in normalized device coordinates */
  private val ndc = new PointShader { override def apply(p: Point[_3D]): Point[_3D] = p }

  private def mesh(points: Point[_3D]*)(triangles: (Int, Int, Int)*) =
    TriangleMesh3D(points.toIndexedSeq, TriangleList(triangles.map { case (a, b, c) => TriangleCell(a, b, c) }.toIndexedSeq))

  private def render[A](m: TriangleMesh3D, shader: PixelShader[A], background: A, size: Int = 4) =
    TriangleRenderer.renderMesh(m, ndc, shader, ZBuffer(size, size, background)).toImage

  @Test def coversPixelsInsideTheTriangleNearestFirst(): Unit = {
    // lower-left half of the view: in the 4x4 image the pixels with x <= y
    val half = render(mesh(Point(-1, -1, 0), Point(1, -1, 0), Point(-1, 1, 0))((0, 1, 2)), PixelShader((_, _) => 1.0), 0.0)
    for (x <- 0 until 4; y <- 0 until 4) assertEquals(s"pixel $x,$y", if (x <= y) 1.0 else 0.0, half(x, y), 0.0)

    // three view-filling triangles at depths 0.5, -0.5 and -1.5 (before the near plane): the middle one shows,
    // whatever the drawing order
    val depths = IndexedSeq(0.5, -0.5, -1.5)
    val points = depths.flatMap(z => IndexedSeq(Point(-1, -1, z), Point(3, -1, z), Point(-1, 3, z)))
    for (order <- Seq(IndexedSeq(0, 1, 2), IndexedSeq(2, 1, 0))) {
      val m = mesh(points: _*)(order.map(t => (3 * t, 3 * t + 1, 3 * t + 2)): _*)
      val img = render(m, PropertyShader(TriangleProperty(m.triangulation, order.map(depths))), 9.0)
      for (x <- 0 until 4; y <- 0 until 4) assertEquals(-0.5, img(x, y), 0.0)
    }
  }

  @Test def shadesWithLightAndInterpolatedColor(): Unit = {
    val m = mesh(Point(-1, -1, 0), Point(3, -1, 0), Point(-1, 3, 0))((0, 1, 2))
    // colours interpolated between the vertices: black at the bottom left, red and green at the far corners
    val color = SurfacePointProperty(m.triangulation, IndexedSeq(RGBA(0, 0, 0), RGBA(1, 0, 0), RGBA(0, 1, 0)))
    val img = render(m, PropertyShader(color), RGBA.BlackTransparent, 8)
    val c = img(3, 4) // image (3, 4) is NDC (-0.125, -0.125): weight 0.21875 on each far corner
    assertEquals(0.21875, c.r, 1e-9)
    assertEquals(0.21875, c.g, 1e-9)

    // smooth Oren-Nayar (roughness 0) is Lambert: albedo * (ambient + diffuse * cos)
    val n = ConstantProperty[Vector[_3D]](m.triangulation, Vector(0, 0, 1))
    val albedo = ConstantProperty(m.triangulation, RGBA(0.5, 0.4, 0.2))
    val on = OrenNayarShader(albedo, ConstantProperty(m.triangulation, 0.0), n, m.position, RGB(0.2), RGB(0.8),
      Vector(0, 1, 1), Point(0, 0, 5))
    val lit = render(m, on, RGBA.BlackTransparent)(1, 1)
    val light = 0.2 + 0.8 * math.sqrt(0.5)
    assertEquals(0.5 * light, lit.r, 1e-9)
    assertEquals(0.2 * light, lit.b, 1e-9)
    // a rough surface lit from the side scatters differently
    val rough = on.copy(roughness = ConstantProperty(m.triangulation, 0.8), eyePosition = Point(0, 5, 5))
    assertNotEquals(lit.r, render(m, rough, RGBA.BlackTransparent)(1, 1).r, 1e-3)

    // spherical harmonics: a uniform white light shows the albedo for every normal
    val white = SphericalHarmonicsLight.fromAmbientDiffuse(RGB(1.0), RGB(0.0), Vector(0, 0, 1)).coefficients
    val shaded = SphericalHarmonicsLambertShader.shade(RGBA(0.5, 0.4, 0.2), Vector(0.3, -0.5, 0.2), white)
    assertEquals(RGBA(0.5, 0.4, 0.2).toRGB.toString, shaded.toRGB.map(v => math.rint(v * 1e9) / 1e9).toString)
  }

  @Test def cullsTrianglesSeenFromBehind(): Unit = {
    // counter-clockwise seen from +z: its front faces +z
    val m = mesh(Point(-1, -1, 0), Point(3, -1, 0), Point(-1, 3, 0))((0, 1, 2))
    val t = TriangleId(0)
    assertTrue(TriangleFilters.backfaceCullingFilter(m, Point(0, 0, 5))(t))
    val seenFromBehind = TriangleFilters.backfaceCullingFilter(m, Point(0, 0, -5))
    assertFalse(seenFromBehind(t))
    val buffer = ZBuffer(4, 4, 0.0)
    TriangleRenderer.renderMesh(m, seenFromBehind, ndc, WindowTransform(4, 4), PixelShader((_, _) => 1.0), buffer)
    assertEquals(0.0, buffer.toImage.values.sum, 0.0)
    // clipping keeps triangles wholly on the normal's side of the plane
    assertTrue(TriangleFilters.clippingFilter(m, Point(0, -2, 0), Vector(0, 1, 0))(t))
    assertFalse(TriangleFilters.clippingFilter(m, Point(0, 0, 0), Vector(0, 1, 0))(t))
  }

  @Test def projectsThroughFrustumAndBack(): Unit = {
    val f = Frustum.fromFocalWithSensor(10.0, Vector(4.0, 3.0), 5.0, 100.0).withCenter(Point(0.2, -0.1))
    val p = Point(1.0, -2.0, -50.0)
    for (projection <- Seq(new FrustumPinholeProjection(f), new FrustumOrthographicProjection(f.closestOrthographic(50.0)))) {
      val q = projection.inverse(projection(p))
      assertEquals(0.0, (q - p).norm, 1e-9)
    }
    // the window's top right corner on the near plane is the top right of the view; the far plane is z = 1
    val corner = new FrustumPinholeProjection(f)(Point(f.right * 4, f.top * 4, -20.0))
    assertEquals(0.0, (corner - Point(1.0, 1.0, 2 * 15.0 / 95 - 1)).norm, 1e-9)
    assertEquals(1.0, new FrustumPinholeProjection(f)(Point(0, 0, -100.0)).z, 1e-12)

    // rigid transforms: a quarter turn about x takes y to z, and composing with the inverse is the identity
    val r = new Rotation3D(math.Pi / 2, Vector3D.unitX)
    assertEquals(0.0, (r(Vector(0.0, 1.0, 0.0)) - Vector(0.0, 0.0, 1.0)).norm, 1e-12)
    val t = new Translation3D(Vector(0.0, 2.0, -1.0))
    val rt = t compose r
    assertEquals(0.0, (rt(Point(0.0, 1.0, 0.0)) - Point(0.0, 2.0, 0.0)).norm, 1e-12)
    assertEquals(0.0, (rt.inverted(rt(p)) - p).norm, 1e-9)
    assertEquals(0.0, breeze.linalg.max(breeze.numerics.abs(t.inverted.matrix4 * t.matrix4 - breeze.linalg.DenseMatrix.eye[Double](4))), 0.0)
  }
}
