package faces.image

import scala.reflect.ClassTag

/** Mutable image, e.g. for rendering into; `toImage` takes an immutable copy. */
class ImageBuffer[A] private(val domain: PixelImageDomain, private val data: Array[Any]) {
  def width: Int = domain.width
  def height: Int = domain.height

  def apply(x: Int, y: Int): A = data(domain.index(x, y)).asInstanceOf[A]

  def update(x: Int, y: Int, value: A): Unit = data(domain.index(x, y)) = value

  /** Applies `f` to every pixel in place. */
  def transform(f: A => A): Unit = {
    var i = 0
    while (i < data.length) {
      data(i) = f(data(i).asInstanceOf[A])
      i += 1
    }
  }

  /** The pixel values, row by row, in a new array. */
  def copyData(implicit tag: ClassTag[A]): Array[A] = data.map(_.asInstanceOf[A])

  def toImage: PixelImage[A] = new PixelImage[A](domain, AccessMode.Strict[A](), data.clone())
}

object ImageBuffer {
  def makeInitializedBuffer[A](width: Int, height: Int)(value: A): ImageBuffer[A] = {
    val domain = PixelImageDomain(width, height)
    new ImageBuffer[A](domain, Array.fill[Any](domain.length)(value))
  }

  /** A buffer holding a copy of the image. */
  def apply[A](image: PixelImage[A]): ImageBuffer[A] = new ImageBuffer[A](image.domain, image.data.clone())
}
