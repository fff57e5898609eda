/*
 * Places the files the manipulation playground reads, runs it, and checks the warped photos and
 * colour-coded warp fields it writes to /tmp. The manipulation vector is a parameter file whose
 * render object is a MoMoInstance with model URI svm, which the output must echo. Each img call
 * rereads its PNG from disk.
 */
package faces.apps

import java.io.File

import faces.color.RGBA
import faces.image.PixelImageIO
import faces.parameters.MoMoInstance
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class ManipulationPlaygroundTest {

  /** The vector shifts the face along x: both extrapolated warps move the photo alike, the rendered field is x only. */
  @Test def warpsThePhoto(): Unit = {
    val (dir, p) = ("/home/user/work/manipulation/pipeline/", Fixtures.parameters())
    val model = "/export/faces/model/model2012.2/statismo-0.9/model2012-bfm-l7-rms.h5"
    Fixtures.model(model)
    Fixtures.target(dir + "images/processed/subject/subject.png", model, p)
    Fixtures.rps(dir + "images/processed/subject/subject.rps", p)
    Fixtures.msh(dir + "images/processed/subject/subject_bfm.msh.gz")
    // Only the first shape coefficient is non-zero, so the manipulation follows a single model
    // direction.
    Fixtures.rps(dir + "vectors-linsvm/vertrauenswuerdig.rps", p.copy(renderObject = MoMoInstance(IndexedSeq(3.0, 0.0), IndexedSeq(0.0), "svm")))
    val out = Fixtures.output(ManipulationPlayground.main(Array()))
    assertTrue(out, out.contains("modelURI: svm") && out.contains("warping image"))
    def img(name: String) = PixelImageIO.read[RGBA](new File(s"/tmp/$name.png")).get
    def d(c: RGBA, e: RGBA) = math.abs(c.r - e.r) + math.abs(c.g - e.g) + math.abs(c.b - e.b)
    // Mean summed-RGB difference over the top-left 40x40 pixels; 1600 = 40*40 makes it a per-pixel
    // average.
    def diff(a: String, b: String) = (for (x <- 0 until 40; y <- 0 until 40) yield d(img(a)(x, y), img(b)(x, y))).sum / 1600
    // The mg warp must differ from the unwarped original by over 0.03 per pixel, yet match the pp
    // warp within 0.01.
    assertTrue(diff("warpedImage-original", "warpedImage-mg") > 0.03 && diff("warpedImage-pp", "warpedImage-mg") < 0.01)
    // colour coded: x in red, y in green, zero displacement mid-gray
    val (ff, mg) = (img("warpField-ff"), img("warpField-mg"))
    // Mid-gray (0.5, 0.5, 0.5) is zero displacement. At (20, 20) ff reads about (1, 0.5, 0.5):
    // full positive x and no y. The mg red there is under 0.1, the other end of the x scale.
    assertTrue(d(ff(0, 0), RGBA(0.5, 0.5, 0.5)) < 0.01 && d(ff(20, 20), RGBA(1.0, 0.5, 0.5)) < 0.1 && mg(20, 20).r < 0.1)
    // One line per pixel of a 40x40 field, each with four space-separated values.
    assertEquals(1600, Source.fromFile("/tmp/warpField-relative-field-ff.dat").getLines().count(_.split(" ").length == 4))
    assertEquals(40, img("mean-subject").width)
  }
}
