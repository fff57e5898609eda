/*
 * Checks RGB and RGBA arithmetic, blending and clamping against hand-computed values, then the
 * option colour space. near sums absolute channel differences and allows 1e-12.
 */
package faces.color

import org.junit.Assert._
import org.junit.Test

class ColorTest {
  val eps = 1e-12
  def near(expected: RGB, actual: RGB): Unit = assertEquals(s"$expected != $actual", 0.0, (expected - actual).map(math.abs).sum, eps)

  @Test def arithmeticBlendingAndClamping(): Unit = {
    val c = RGB(0.2, 0.4, 0.6)
    near(RGB(0.3, 0.6, 0.9), RGB(0.1, 0.2, 0.3) + c)
    near(c, c * 2.0 - c)
    // x is the channel-wise product: 0.2², 0.4² and 0.6² give 0.04, 0.16 and 0.36.
    near(RGB(0.04, 0.16, 0.36), c x c)
    // Equals the plain mean of 0.2, 0.4 and 0.6.
    assertEquals(0.4, c.gray, eps)
    assertEquals(RGB(0.0, 0.5, 1.0), RGB(-0.5, 0.5, 1.5).clamped)
    // an RGBA composited over an RGB by its alpha
    near(RGB(0.5, 0.5, 0.5), RGB.Black.blend(RGBA(1.0, 1.0, 1.0, 0.5)))
    assertEquals(RGBA(0.0, 0.5, 1.0, 1.0), RGBA(-1.0, 0.5, 2.0, 3.0).clamped)
    assertEquals(RGBA(0.5, 0.5, 0.5, 0.5), RGBA.White * 0.25 + RGBA(0.25))
    // Weight 0.25 goes on the first colour: blue is 0.25*1 + 0.75*0.5 = 0.625, and red and green
    // are 0.25*1 + 0.75*0 = 0.25.
    assertEquals(RGBA(0.25, 0.25, 0.625, 1.0), RGBA.RGBAOperations.blend(RGBA.White, RGBA(0.0, 0.0, 0.5), 0.25))
  }

  @Test def optionSpaceTreatsNoneAsZero(): Unit = {
    val opt = ColorSpaceOperations.optionSpace(ColorSpaceOperations.doubleColorSpace)
    assertEquals(Some(3.0), opt.add(Some(1.0), Some(2.0)))
    assertEquals(Some(1.0), opt.add(None, Some(1.0)))
    // The option space's zero is None, and scaling None stays None.
    assertEquals(None, opt.scale(opt.zero, 2.0))
  }
}
