package faces.render

import faces.color.RGB

/** An invertible transform of colours (e.g. the colour response of a camera). */
trait ColorTransform extends (RGB => RGB) {
  def invert: ColorTransform
}

/**
  * gain * (contrast * c + (1 - contrast) * luminance(c)) + offset, channel by channel: `contrast` scales the colour
  * saturation around the luminance 0.3 r + 0.59 g + 0.11 b (0 gives gray, 1 keeps the colour).
  */
case class ColorTransformWithColorContrast(gain: RGB, contrast: Double, offset: RGB) extends ColorTransform {
  import ColorTransformWithColorContrast.luminance

  override def apply(c: RGB): RGB = ((c * contrast + RGB(luminance(c) * (1 - contrast))) x gain) + offset

  /** The inverse transform; needs a non-zero contrast and gain. The luminance of a colour is kept by the contrast step. */
  override def invert: ColorTransform = {
    val self = this
    new ColorTransform {
      override def apply(c: RGB): RGB = {
        val u = (c - offset) x RGB(1 / gain.r, 1 / gain.g, 1 / gain.b)
        (u - RGB(luminance(u) * (1 - contrast))) * (1 / contrast)
      }
      override def invert: ColorTransform = self
    }
  }
}

object ColorTransformWithColorContrast {
  def luminance(c: RGB): Double = 0.3 * c.r + 0.59 * c.g + 0.11 * c.b
}
