/*
 * Writes images to a temporary directory and reads them back through PixelImageIO: RGBA, RGB and
 * grey PNGs, and RGBA as JPEG. roundTrip checks the domain, then every pixel, using a caller-given
 * distance and tolerance. The implicit converter fixes the pixel type written and read.
 * deleteOnExit removes files in reverse order of registration, so the files go before their
 * directory.
 */
package faces.image

import java.io.File
import java.nio.file.Files

import faces.color.{RGB, RGBA}
import org.junit.Assert._
import org.junit.Test

class PixelImageIOTest {
  val dir: File = Files.createTempDirectory("pixelimageio").toFile
  dir.deleteOnExit()
  val step = 1.0 / 255
  // 8 bits per channel: values on the 1/255 grid come back exactly
  def level(i: Int): Double = (i % 256) * step

  /**
   * Any write or read failure throws through .get and fails the test.
   */
  def roundTrip[A](image: PixelImage[A], name: String, tolerance: Double)(distance: (A, A) => Double)
                  (implicit conv: PixelImageConversion.BufferedImageConverter[A]): Unit = {
    val file = new File(dir, name)
    file.deleteOnExit()
    PixelImageIO.write(image, file).get
    val back = PixelImageIO.read[A](file).get
    assertEquals(image.domain, back.domain)
    for (x <- 0 until image.width; y <- 0 until image.height)
      assertEquals(s"$name at ($x, $y)", 0.0, distance(image(x, y), back(x, y)), tolerance)
  }

  @Test def pngRoundTripThroughEachConverter(): Unit = {
    // Channels are level indices modulo 256. At (6, 4), for example, green is level 200, blue
    // level 31 and alpha level 276 % 256 = 20.
    val rgba = PixelImage(7, 5, (x, y) => RGBA(level(30 * x), level(50 * y), level(x * y + 7), level(40 * x + 9 * y)))
    roundTrip(rgba, "rgba.png", 1e-12)((a, b) => RGBA.RGBAOperations.normSq(a - b))
    roundTrip(rgba.map(_.toRGB), "rgb.png", 1e-12)((a, b) => (a - b).map(math.abs).sum)
    roundTrip(rgba.map(_.r), "gray.png", 1e-12)((a, b) => math.abs(a - b))
    // values off the grid are rounded to the nearest level, values outside [0, 1] clamped
    roundTrip(PixelImage(3, 1, (x, _) => Seq(-0.5, 0.31, 1.7)(x)), "clamped.png", step / 2)((a, b) => math.abs(math.min(1.0, math.max(0.0, a)) - b))
  }

  @Test def jpegDropsAlphaAndKeepsColoursApproximately(): Unit = {
    // Alpha 0.2 is chosen to show that JPEG does not keep it.
    val smooth = PixelImage(16, 16, (x, y) => RGBA(0.3 + 0.02 * x, 0.5, 0.7 - 0.02 * y, 0.2))
    val file = new File(dir, "smooth.jpg")
    file.deleteOnExit()
    PixelImageIO.write(smooth, file).get
    val back = PixelImageIO.read[RGBA](file).get
    // JPEG stores no alpha, so every pixel reads back opaque.
    assertTrue(back.values.forall(_.a == 1.0))
    assertTrue(back.values.zip(smooth.values).forall { case (b, s) => (b.toRGB - s.toRGB).map(math.abs).sum < 0.1 })
    // A missing file gives a Failure rather than a thrown exception.
    assertTrue(PixelImageIO.read[RGB](new File(dir, "missing.png")).isFailure)
  }
}
