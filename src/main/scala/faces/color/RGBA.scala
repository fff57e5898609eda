package faces.color

import scalismo.numerics.ValueInterpolator

/** Colour with alpha (a = 1 opaque, a = 0 transparent), channels nominally in [0, 1]. */
case class RGBA(r: Double, g: Double, b: Double, a: Double) {
  def +(c: RGBA): RGBA = RGBA(r + c.r, g + c.g, b + c.b, a + c.a)
  def -(c: RGBA): RGBA = RGBA(r - c.r, g - c.g, b - c.b, a - c.a)
  /** Scales all four channels, alpha included. */
  def *(f: Double): RGBA = RGBA(r * f, g * f, b * f, a * f)
  /** Mean of the colour channels. */
  def gray: Double = (r + g + b) / 3.0
  /** Every channel clamped to [0, 1]. */
  def clamped: RGBA = {
    def c(v: Double) = math.min(1.0, math.max(0.0, v))
    RGBA(c(r), c(g), c(b), c(a))
  }
  /** Drops alpha. */
  def toRGB: RGB = RGB(r, g, b)
}

object RGBA {
  val Black = RGBA(0.0, 0.0, 0.0, 1.0)
  val White = RGBA(1.0, 1.0, 1.0, 1.0)
  val BlackTransparent = RGBA(0.0, 0.0, 0.0, 0.0)
  val WhiteTransparent = RGBA(1.0, 1.0, 1.0, 0.0)

  /** Opaque colour. */
  def apply(r: Double, g: Double, b: Double): RGBA = RGBA(r, g, b, 1.0)
  /** All four channels, alpha included, set to `value`. */
  def apply(value: Double): RGBA = RGBA(value, value, value, value)

  /** RGBA as a four-dimensional vector space (alpha is a channel like the others). */
  implicit object RGBAOperations extends ColorSpaceOperations[RGBA] {
    override def add(pix1: RGBA, pix2: RGBA): RGBA = pix1 + pix2
    override def multiply(pix1: RGBA, pix2: RGBA): RGBA = RGBA(pix1.r * pix2.r, pix1.g * pix2.g, pix1.b * pix2.b, pix1.a * pix2.a)
    override def scale(pix: RGBA, l: Double): RGBA = pix * l
    override def dot(pix1: RGBA, pix2: RGBA): Double = pix1.r * pix2.r + pix1.g * pix2.g + pix1.b * pix2.b + pix1.a * pix2.a
    override val zero: RGBA = BlackTransparent
  }

  implicit object RGBAInterpolator extends ValueInterpolator[RGBA] {
    override def blend(obj1: RGBA, obj2: RGBA, l: Double): RGBA = obj1 * l + obj2 * (1.0 - l)
  }
}
