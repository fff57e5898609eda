package faces.landmarks

import faces.color.RGBA
import faces.image.PixelImage

object LandmarksDrawer {
  /** Draws each landmark as a square of `size` x `size` pixels in `color`, composited over the image by its alpha. */
  def drawLandmarks(image: PixelImage[RGBA], landmarks: IndexedSeq[TLMSLandmark2D], color: RGBA, size: Int): PixelImage[RGBA] = {
    val buffer = image.toBuffer
    val a = color.a
    for (lm <- landmarks) {
      val (x0, y0) = (math.round(lm.point.x - (size - 1) / 2.0).toInt, math.round(lm.point.y - (size - 1) / 2.0).toInt)
      for (x <- x0 until x0 + size; y <- y0 until y0 + size if image.isDefinedAt(x, y)) {
        val c = buffer(x, y)
        buffer(x, y) = RGBA(color.r * a + c.r * (1 - a), color.g * a + c.g * (1 - a), color.b * a + c.b * (1 - a), a + c.a * (1 - a))
      }
    }
    buffer.toImage
  }
}
