package faces.color

import scalismo.numerics.ValueInterpolator

/** Colour with red, green and blue channels, nominally in [0, 1]. */
case class RGB(r: Double, g: Double, b: Double) {
  def +(c: RGB): RGB = RGB(r + c.r, g + c.g, b + c.b)
  def -(c: RGB): RGB = RGB(r - c.r, g - c.g, b - c.b)
  def *(f: Double): RGB = RGB(r * f, g * f, b * f)
  /** Channel-wise product. */
  def x(c: RGB): RGB = RGB(r * c.r, g * c.g, b * c.b)
  def map(f: Double => Double): RGB = RGB(f(r), f(g), f(b))
  def sum: Double = r + g + b
  /** Mean of the three channels. */
  def gray: Double = sum / 3.0
  /** Every channel clamped to [0, 1]. */
  def clamped: RGB = map(c => math.min(1.0, math.max(0.0, c)))
  def toRGBA: RGBA = RGBA(r, g, b, 1.0)
  /** Composites `c` over this colour by its alpha. */
  def blend(c: RGBA): RGB = RGB(c.r * c.a + r * (1.0 - c.a), c.g * c.a + g * (1.0 - c.a), c.b * c.a + b * (1.0 - c.a))
}

object RGB {
  val Black = RGB(0.0, 0.0, 0.0)
  val White = RGB(1.0, 1.0, 1.0)

  /** Gray: all channels `gray`. */
  def apply(gray: Double): RGB = RGB(gray, gray, gray)

  implicit object RGBOperations extends ColorSpaceOperations[RGB] {
    override def add(pix1: RGB, pix2: RGB): RGB = pix1 + pix2
    override def multiply(pix1: RGB, pix2: RGB): RGB = pix1 x pix2
    override def scale(pix: RGB, l: Double): RGB = pix * l
    override def dot(pix1: RGB, pix2: RGB): Double = pix1.r * pix2.r + pix1.g * pix2.g + pix1.b * pix2.b
    override val zero: RGB = Black
  }

  implicit object RGBInterpolator extends ValueInterpolator[RGB] {
    override def blend(obj1: RGB, obj2: RGB, l: Double): RGB = obj1 * l + obj2 * (1.0 - l)
  }
}
