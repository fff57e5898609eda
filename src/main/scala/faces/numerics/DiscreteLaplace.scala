package faces.numerics

import breeze.linalg.CSCMatrix
import faces.image.PixelImage

/**
  * The 4-neighbour discrete Laplace operator restricted to the masked pixels of an image (the unknowns).
  * Unmasked pixels are fixed values; neighbours outside the image are left out (zero gradient at the border).
  * The equation lap(u) = rhs at each unknown becomes the symmetric positive (semi-)definite system
  * A x = b with A = -lap on the unknowns and the fixed neighbours moved to b.
  */
class DiscreteLaplace(mask: PixelImage[Boolean]) {
  val width: Int = mask.width
  val height: Int = mask.height
  /** unknown number of each pixel (x + y*width), -1 for fixed pixels */
  val index: Array[Int] = new Array[Int](width * height)
  /** pixel of each unknown */
  val pixels: Array[Int] = {
    var n = 0
    val px = Array.newBuilder[Int]
    for (y <- 0 until height; x <- 0 until width) {
      if (mask(x, y)) { index(x + y * width) = n; px += x + y * width; n += 1 }
      else index(x + y * width) = -1
    }
    px.result()
  }
  val size: Int = pixels.length

  /** in-image neighbour pixels of pixel p */
  def neighbourPixels(p: Int): Seq[Int] = {
    val x = p % width
    val y = p / width
    Seq(if (x > 0) p - 1 else -1, if (x < width - 1) p + 1 else -1, if (y > 0) p - width else -1, if (y < height - 1) p + width else -1).filter(_ >= 0)
  }

  /** diagonal of A: number of in-image neighbours */
  val diagonal: Array[Double] = pixels.map(p => neighbourPixels(p).size.toDouble)
  /** unknown neighbours of each unknown (-1 where the neighbour is fixed or missing), 4 slots each */
  val neighbours: Array[Int] = {
    val nb = Array.fill(4 * size)(-1)
    for (i <- 0 until size) neighbourPixels(pixels(i)).map(index).filter(_ >= 0).zipWithIndex.foreach { case (j, k) => nb(4 * i + k) = j }
    nb
  }

  /** out = A x */
  def multiply(x: Array[Double], out: Array[Double]): Unit = {
    var i = 0
    while (i < size) {
      var s = diagonal(i) * x(i)
      var k = 4 * i
      while (k < 4 * i + 4) { val j = neighbours(k); if (j >= 0) s -= x(j); k += 1 }
      out(i) = s
      i += 1
    }
  }

  /** A as a sparse matrix */
  def matrix: CSCMatrix[Double] = {
    val builder = new CSCMatrix.Builder[Double](size, size, 5 * size)
    for (i <- 0 until size) {
      builder.add(i, i, diagonal(i))
      for (k <- 4 * i until 4 * i + 4 if neighbours(k) >= 0) builder.add(i, neighbours(k), -1.0)
    }
    builder.result()
  }

  /** right-hand side b = -rhs + sum of fixed neighbour values, from per-pixel values of one component */
  def rightHandSide(values: Int => Double, rhs: Int => Double): Array[Double] = pixels.map { p =>
    neighbourPixels(p).filter(index(_) < 0).map(values).sum - rhs(p)
  }
}
