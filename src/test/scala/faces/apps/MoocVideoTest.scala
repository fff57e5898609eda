package faces.apps

import java.io.File
import java.util.concurrent.TimeUnit

import faces.color.RGBA
import faces.image.PixelImageIO
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class MoocVideoTest {

  /**
    * A full run renders about 2000 frames (the first 200 with a 1920x1080 multigrid solve each): hours. The program
    * runs in its own JVM until its first frame, the photo aged by 0 years, is written.
    */
  @Test def writesTheFirstFrame(): Unit = {
    val base = System.getenv("HOME") + "/work/video-mooc/"
    val data = base + "data/"
    Fixtures.image(data + "fit/subject1-fhd.png")
    Fixtures.rps(data + "fit/subject1/subject1.rps")
    Fixtures.msh(data + "fit/subject1/subject1_face12_from_bfm.msh.gz")
    Fixtures.rps(data + "age_add1yr_loreal_in_model2012.rps", Fixtures.parameters(expression = false))
    for (m <- Seq("bfm", "face12", "reconstructive-face12-l7-to-bfm")) Fixtures.model(data + s"model2012-$m-l7-pca.h5")
    val frame = Fixtures.file(base + "output/subject1/4_age-image-00000000.png")
    frame.delete()
    val p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
      "faces.apps.MoocVideo").redirectErrorStream(true).start()
    val stop = new Thread(() => if (!p.waitFor(4, TimeUnit.MINUTES)) p.destroyForcibly())
    stop.setDaemon(true); stop.start()
    val lines = try Source.fromInputStream(p.getInputStream).getLines().takeWhile(!_.startsWith("rendering frame=1 ")).toList
      finally p.destroyForcibly()
    assertTrue(lines.mkString("\n"), lines.contains("rendering frame=0 with parameter=0.0"))
    // the 24x16 ramp, resampled to 3840x2160 and then to 1920x1080
    val img = PixelImageIO.read[RGBA](frame).get
    assertEquals((1920, 1080), (img.width, img.height))
    for ((x, y) <- Seq((0, 0), (960, 540), (1919, 1079))) {
      assertEquals(math.max(0, math.min(23, (x + 0.5) / 80 - 0.5)) / 24, img(x, y).r, 0.01)
      assertEquals(math.max(0, math.min(15, (y + 0.5) / 67.5 - 0.5)) / 16, img(x, y).g, 0.01)
    }
  }
}
