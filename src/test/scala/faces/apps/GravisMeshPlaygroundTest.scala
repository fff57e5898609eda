/*
 * Writes the sphere as the reference mesh the mesh playground reads, runs it, then reads back its
 * mesh variants and its rendering from /tmp.
 */
package faces.apps

import java.io.File

import faces.color.RGBA
import faces.image.PixelImageIO
import faces.mesh.GravisMeshIO
import org.junit.Assert._
import org.junit.Test

class GravisMeshPlaygroundTest {

  /** The mesh variants are written and read back with their colours; the rendering shows the textured sphere. */
  @Test def writesAndRenders(): Unit = {
    Fixtures.msh("/home/user/data/mesh/mean2012_l7.msh.gz")
    GravisMeshPlayground.main(Array())
    def msh(name: String) = GravisMeshIO.readMSHMesh(new File(s"/tmp/scala-mesh-writer-test-$name.msh.gz")).get
    assertTrue(msh("textured").getTextureColor(RGBA.White).isDefined)
    for (name <- Seq("direct", "vertex-color", "vertex-color-no-normals", "triangle-color", "vertex-color-face-normals"))
      // Each variant must keep every vertex of the sphere: 7 rows of 12 points, 84 in all.
      assertEquals(name, Fixtures.points.size, msh(name).vertex.size)
    assertTrue(msh("vertex-color").getVertexColor.isDefined)
    val img = PixelImageIO.read[RGBA](new File("/tmp/renderer-normals.png")).get
    val drawn = img.values.count(_.a > 0)
    // Counting pixels with nonzero alpha, the result must lie strictly between 10000 and 250000,
    // so the sphere is neither missing nor filling most of the image.
    assertTrue(drawn > 10000 && drawn < 1000 * 1000 / 4)
  }
}
