/*
 * Seeds the parameters, rendered image, fit overlay and mesh of a subject, plus a parameter file
 * with a large shape coefficient, then runs the video program and checks its three numbered frame
 * series against the subject images.
 */
package faces.apps

import java.io.File

import faces.color.RGBA
import faces.image.{PixelImage, PixelImageIO}
import faces.parameters.MoMoInstance
import org.junit.Assert._
import org.junit.Test

class HepburnTest {

  /** 10 manipulation, 20 blend and 100 orbit frames of a fit of the sphere (the overlay is plain red). */
  @Test def rendersTheThreeFrameSeries(): Unit = {
    val (dir, p) = ("/home/user/work/UniNacht2015/", Fixtures.parameters(expression = false))
    val model = "/export/faces/model/model2012.2/statismo-0.9/model2012-face12-l7-rms.h5"
    Fixtures.model(model)
    Fixtures.rps(dir + "subject/subject.rps", p)
    Fixtures.target(dir + "subject/subject.png", model, p)
    Fixtures.image(dir + "subject/subject_fit.png", PixelImage(40, 40, (_, _) => RGBA(1.0, 0.0, 0.0, 1.0)))
    Fixtures.msh(dir + "subject/subject_face12.msh.gz")
    // A first shape coefficient of 20, against 0.5 in the subject, moves the face far enough that
    // a middle zwinkern frame differs visibly from the subject.
    Fixtures.rps(dir + "zwinkern.rps", p.copy(renderObject = MoMoInstance(IndexedSeq(20.0, 0.0), IndexedSeq(0.0), model)))
    new File(dir + "video").mkdirs()
    Hepburn.main(Array())
    // Looks in subject/ first and falls back to video/, so one name serves both the seeded images
    // and the program's frames.
    def img(name: String) = PixelImageIO.read[RGBA](new File(dir + "subject/" + name + ".png")).orElse(PixelImageIO.read[RGBA](new File(dir + "video/" + name + ".png"))).get
    // The mean over all 1600 pixels of the absolute differences summed over three channels, so it
    // ranges from 0 to 3.
    def diff(a: String, b: String) = { val (i, j) = (img(a), img(b)); (for (x <- 0 until 40; y <- 0 until 40) yield { val (c, d) = (i(x, y), j(x, y)); math.abs(c.r - d.r) + math.abs(c.g - d.g) + math.abs(c.b - d.b) }).sum / 1600 }
    // Frame numbers are zero-padded to eight digits: frame 1 of blend is blend-00000001.png.
    for ((s, n) <- Seq("zwinkern" -> 10, "blend" -> 20, "hepburn" -> 100); i <- 1 to n) assertTrue(new File(f"${dir}video/$s-$i%08d.png").exists)
    assertTrue(diff("zwinkern-00000001", "subject") < 0.01 && diff("zwinkern-00000005", "subject") > 0.01)
    assertTrue(diff("blend-00000001", "subject_fit") < 0.01 && diff("blend-00000020", "hepburn-00000001") < 0.01)
    // the first orbit frame shows the photo again; the last of the way out looks at it from the side
    assertTrue(diff("hepburn-00000001", "subject") < 0.03 && diff("hepburn-00000050", "subject") > 0.2)
  }
}
