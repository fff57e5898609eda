/*
 * Writes the same gradient image under each name the histogram program reads, then runs it and
 * checks its printed histograms and the histogram image it writes.
 */
package faces.apps

import java.io.File

import faces.color.RGBA
import faces.image.PixelImageIO
import org.junit.Assert._
import org.junit.Test

class HistBGTestsTest {

  /** Prints the test images' histograms, integrates the density to 1 and writes the portrait's histogram values. */
  @Test def histogramIsADensity(): Unit = {
    val dir = "/home/user/playground/histBGTests/"
    for (n <- Seq("checkerBoard", "checkerBoardTransparent", "alpha", "gray", "r", "g", "b", "portrait"))
      Fixtures.image(dir + n + ".png")
    // Deleted beforehand so that the width check reads a file written by this run.
    new File(dir + "portraitHistValues.png").delete()
    val lines = Fixtures.output(HistBGTests.main(Array())).split("\n")
    assertEquals(13, lines.count(_.startsWith("HistogramRGB")))
    // The integral is printed three lines below the line reading should be 1.
    assertEquals(1.0, lines(lines.indexOf("should be 1") + 3).toDouble, 0.1)
    assertEquals(24, PixelImageIO.read[RGBA](new File(dir + "portraitHistValues.png")).get.width)
  }
}
