/*
 * Places a model, a rendered target, its parameters and a reference mesh where the normal-map
 * estimation program reads them, runs it and checks what it writes. Output must begin with the
 * sampler's mean acceptance line. The mc-00010000 mesh must be written beside the fit, and the
 * images go to /tmp.
 */
package faces.apps

import java.io.File

import faces.color.RGBA
import faces.image.PixelImageIO
import org.junit.Assert._
import org.junit.Test

class NormalMapEstimationTest {

  /** A fit of the sphere model: the normal map, the renderings and the 70 relit frames are written. */
  @Test def estimatesAndRelights(): Unit = {
    val dir = "/home/jdoe/work/video-mooc/data/"
    val p = Fixtures.parameters(expression = false)
    Fixtures.model(dir + "model2012-bfm-l7-pca.h5")
    Fixtures.target(dir + "fit/AshCarterCrop-0.png", dir + "model2012-bfm-l7-pca.h5", p)
    Fixtures.rps(dir + "fit/AshCarterCrop-0/AshCarterCrop-0.rps", p)
    Fixtures.msh("/export/faces/model/model2012.2/reference/mean2012_l7_bfm_pascaltex.msh.gz")
    val out = Fixtures.output(NormalMapEstimation.main(Array()))
    assertTrue(out, out.startsWith("mean Acceptance: "))
    // File.length is 0 for a missing file, so this also checks that the mesh exists.
    assertTrue(new File(dir + "fit/AshCarterCrop-0/mc-00010000.msh.gz").length > 0)
    def read(name: String) = PixelImageIO.read[RGBA](new File(s"/tmp/$name.png")).get
    val map = read("estimatedNormalMap")
    assertEquals((400, 400), (map.width, map.height))
    assertTrue(map.values.count(_ != RGBA(0, 0, 1)) > 400 * 400 / 2) // filled from the mesh, not the default +z
    for (name <- Seq("textured", "normalsEstimated", "estimatedRelighted-9", "surfaceNormalsLightOrenNayar-0", "estimatedNormals-5"))
      // Each named image must contain at least one pixel that is not fully transparent.
      assertTrue(name, read(name).values.exists(_.a > 0))
  }
}
