package faces.apps

import java.io.File

import faces.color.RGBA
import faces.image.PixelImageIO
import org.junit.Assert._
import org.junit.Test

class RenderTestsTest {
  def read(name: String) = PixelImageIO.read[RGBA](new File(s"/tmp/$name.png")).get

  /** The sphere rendered through three frusta: centred, off-centre (window shifted right) and orthographic. */
  @Test def rendersThreeFrusta(): Unit = {
    Fixtures.msh("/home/user/data/mesh/mean2012.msh.gz")
    val out = Fixtures.output(RenderTests.main(Array()))
    assertTrue(out, out.contains("nose tip: ") && out.contains("100/375mm") && out.endsWith("rendering finished\n"))
    assertTrue(java.awt.Frame.getFrames.exists(f => f.getTitle == "Frustum Renderings" && f.isShowing))
    def cx(name: String) = { val i = read(name); val xs = for (x <- 0 until i.width; y <- 0 until i.height if i(x, y).a > 0) yield x; xs.sum / xs.size }
    val c = cx("rendering-persp-center")
    assertEquals(256.0, c, 3)
    assertTrue(cx("rendering-persp-offcenter") < c - 20)
    assertEquals(c, cx("rendering-ortho"), 3)
  }

  /** A quarter turn about x takes (0,1,1) to (0,-1,1); composed with the inverse of the opposite one, a half turn. */
  @Test def transformations(): Unit = {
    val lines = Fixtures.output(TransformationTests.main(Array())).split("\n")
    def to(key: String) = "-?\\d+\\.\\d+(E-?\\d+)?".r.findAllIn(lines.filter(_.startsWith(key)).last.split("->")(1)).map(d => math.round(d.toDouble)).toSeq
    assertEquals(Seq(0, -1, 1), to("point: Point3D(0.0,1.0"))
    assertEquals(Seq(0, 0, -1), to("vector: Vector3D(0.0,0.0"))
  }

  /** The images are written and read back; interpolated far from the one red pixel, the buffer image is white. */
  @Test def images(): Unit = {
    val out = Fixtures.output(ImageTests.main(Array()))
    assertTrue(out, out.contains("img6 size: PixelImageDomain(100,100)") && out.contains("=RGBA(1.0,1.0,1.0,1.0)"))
    val im4 = read("im4")
    assertEquals((RGBA.BlackTransparent, RGBA.White, RGBA.Black), (im4(40, 3), im4(0, 1), im4(0, 0)))
  }
}
