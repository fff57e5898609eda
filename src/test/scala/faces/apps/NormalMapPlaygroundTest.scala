package faces.apps

import java.io.File

import faces.color.{RGB, RGBA}
import faces.image.{PixelImage, PixelImageIO}
import faces.parameters.DirectionalLight
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.Vector

class NormalMapPlaygroundTest {

  /** A ripple height map (along u, period 8 texels) tilts the normals and changes the lit rendering. */
  @Test def rendersWithTheNormalMap(): Unit = {
    val dir = "/home/msmith/tmp/normalmaps/"
    Fixtures.rps(dir + "subject.rps", Fixtures.parameters().withLight(DirectionalLight(RGB.Black, RGB(1.0), Vector(1.0, 0.0, 1.0), RGB.Black)))
    Fixtures.msh(dir + "subject_bfm.msh.gz")
    Fixtures.msh("/export/faces/model/model2012.2/reference/mean2012_l7_bfm_pascaltex.msh.gz")
    Fixtures.image(dir + "handdrawn_heightmap.png", PixelImage(256, 256, (x, y) => { val g = 0.5 + 0.5 * math.sin(x * math.Pi / 4); RGBA(g, g, g, 1.0) }))
    val out = Fixtures.output(NormalMapPlayground.main(Array()))
    assertTrue(out, out.contains("calculated tangents"))
    def img(name: String) = PixelImageIO.read[RGBA](new File(s"${dir}NormalMaps_$name.png")).get
    // tangent-space map: tilted against u on the ripple's slope, flat (0, 0, 1) on its crest
    val map = img("nromalsNewTextureMap")
    assertTrue(math.abs(map(8, 5).r - 0.455) < 0.01 && map(10, 5) == RGBA(128 / 255.0, 128 / 255.0, 1.0))
    val (a, b) = (img("normalsNewTextureRendering"), img("renderingWithoutNormalMaps"))
    assertTrue(a(20, 20).a == 1.0 && b(20, 20).a == 1.0 && a(0, 0).a == 0.0)
    assertTrue((for (x <- 0 until 40; y <- 0 until 40) yield math.abs(a(x, y).r - b(x, y).r)).sum / 1600 > 0.005)
    // baked vertex normals: unit vectors
    val n = img("trueNormals")(250, 250)
    assertEquals(1.0, math.sqrt(Seq(n.r, n.g, n.b).map(c => math.pow(2 * c - 1, 2)).sum), 0.05)
    assertEquals(256, img("heightmap").width)
  }
}
