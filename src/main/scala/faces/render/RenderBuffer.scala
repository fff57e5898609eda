package faces.render

import faces.image.PixelImage

/** Image target of a renderer with a depth test. */
trait RenderBuffer[A] {
  def width: Int
  def height: Int

  def isDefinedAt(x: Int, y: Int): Boolean = x >= 0 && x < width && y >= 0 && y < height

  /** Writes `value` at pixel (x, y) if depth z passes the buffer's test; pixels outside the buffer are ignored. */
  def update(x: Int, y: Int, z: Double, value: => A): Unit

  def toImage: PixelImage[A]
}

/** Keeps the nearest value per pixel: a value is written where its depth z is smaller than the one stored. */
class ZBuffer[A](val width: Int, val height: Int, background: A) extends RenderBuffer[A] {
  private val depth = Array.fill(width * height)(Double.PositiveInfinity)
  private val values = Array.fill[Any](width * height)(background)

  override def update(x: Int, y: Int, z: Double, value: => A): Unit = {
    if (isDefinedAt(x, y) && z < depth(x + y * width)) {
      depth(x + y * width) = z
      values(x + y * width) = value
    }
  }

  /** Depth of the value at pixel (x, y), infinite where nothing was drawn. */
  def depthAt(x: Int, y: Int): Double = depth(x + y * width)

  override def toImage: PixelImage[A] = PixelImage(width, height, (x: Int, y: Int) => values(x + y * width).asInstanceOf[A])
}

object ZBuffer {
  def apply[A](width: Int, height: Int, background: A): ZBuffer[A] = new ZBuffer[A](width, height, background)
}
