package faces.image

import faces.color.RGB
import faces.image.PixelImage.implicits._
import org.junit.Assert._
import org.junit.Test

class PixelImageTest {
  val eps = 1e-12
  // value 10 * x + y at pixel (x, y)
  val img = PixelImage(3, 2, (x, y) => 10.0 * x + y)

  @Test def accessModesOutsideTheDomain(): Unit = {
    assertEquals(21.0, img(2, 1), eps)
    try { img(3, 0); fail("strict access outside the domain must throw") } catch { case _: IndexOutOfBoundsException => }
    val repeat = img.withAccessMode(AccessMode.Repeat())
    assertEquals(0.0, repeat(-5, -1), eps)
    assertEquals(21.0, repeat(7, 9), eps)
    assertEquals(20.0, repeat(4, -1), eps)
    val padded = img.withAccessMode(AccessMode.Padded(-1.0))
    assertEquals(-1.0, padded(-1, 0), eps)
    assertEquals(11.0, padded(1, 1), eps)
    // the mode goes along through map
    assertEquals(-2.0, padded.map(_ * 2)(5, 5), eps)
  }

  @Test def interpolationAtBorders(): Unit = {
    val strict = img.interpolate
    assertEquals(10.5, strict(1.0, 0.5), eps)
    // the last pixel itself is read without touching the pixel beyond it
    assertEquals(21.0, strict(2.0, 1.0), eps)
    try { strict(2.5, 0.0); fail("a strict image cannot be interpolated past its border") } catch { case _: IndexOutOfBoundsException => }
    val repeat = img.withAccessMode(AccessMode.Repeat()).interpolate
    assertEquals(20.5, repeat(2.5, 0.5), eps)
    assertEquals(0.0, repeat(-0.5, -3.0), eps)
  }

  @Test def resamplingKeepsBordersAndAverages(): Unit = {
    // shrinking by 2: the stretched tent spans four pixels, centred between two of them
    val down = PixelImage(8, 1, (x, _) => x.toDouble).resample(4, 1)
    assertEquals(2.5, down(1, 0), eps)
    assertEquals(4.5, down(2, 0), eps)
    // enlarging: border pixels keep the border values, inner ones interpolate
    val up = PixelImage(4, 1, (x, _) => x.toDouble).resample(8, 2)
    assertEquals(0.0, up(0, 0), eps)
    assertEquals(0.25, up(1, 1), eps)
    assertEquals(3.0, up(7, 0), eps)
    val constant = PixelImage(5, 3, (_, _) => RGB(0.2, 0.4, 0.6)).resample(2, 7)
    assertTrue(constant.values.forall(c => (c - RGB(0.2, 0.4, 0.6)).map(math.abs).sum < eps))
  }

  @Test def arithmeticAndLaplacian(): Unit = {
    assertEquals(0.0, (img + img - img * 2.0).norm, eps)
    assertEquals(math.sqrt(6.0), (img.map(_ + 1.0) - img).norm, eps)
    // a linear ramp has zero Laplacian inside; at the borders the repeated pixel bends it
    val lap = PixelImageDifferential.laplace4NN(PixelImage(4, 3, (x, _) => x.toDouble))
    assertEquals(0.0, lap(1, 1), eps)
    assertEquals(1.0, lap(0, 1), eps)
    assertEquals(-1.0, lap(3, 1), eps)
  }
}
