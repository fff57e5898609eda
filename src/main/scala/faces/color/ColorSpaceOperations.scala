/*
 * Gives pixel types vector-space arithmetic (add, scale, dot, zero and channel product) so generic
 * code can sum, subtract, blend and measure them; sub, normSq and blend are built from those
 * abstract operations. Instances cover Double, D-dimensional vectors and Option of any such type.
 */
package faces.color

import scalismo.geometry.{Dim, NDSpace, Vector}

/** Vector-space operations on a colour (or any pixel) type, used by generic image and mesh code. */
trait ColorSpaceOperations[A] {
  def add(pix1: A, pix2: A): A
  /** Channel-wise product. */
  def multiply(pix1: A, pix2: A): A
  def scale(pix: A, l: Double): A
  def dot(pix1: A, pix2: A): Double
  def zero: A

  /**
   * Built only from add and scale, so instances need no subtraction of their own; for Double,
   * sub(5, 2) = 5 + 2 * -1 = 3.
   */
  def sub(pix1: A, pix2: A): A = add(pix1, scale(pix2, -1.0))
  def normSq(pix: A): Double = dot(pix, pix)
  /** l * pix1 + (1 - l) * pix2 */
  def blend(pix1: A, pix2: A, l: Double): A = add(scale(pix1, l), scale(pix2, 1.0 - l))
}

object ColorSpaceOperations {
  implicit object doubleColorSpace extends ColorSpaceOperations[Double] {
    override def add(pix1: Double, pix2: Double): Double = pix1 + pix2
    override def multiply(pix1: Double, pix2: Double): Double = pix1 * pix2
    override def scale(pix: Double, l: Double): Double = pix * l
    override def dot(pix1: Double, pix2: Double): Double = pix1 * pix2
    override val zero: Double = 0.0
  }

  /** Vectors of a D-dimensional space as a colour space. */
  implicit def vecColorSpaceND[D <: Dim](implicit space: NDSpace[D]): ColorSpaceOperations[Vector[D]] = new ColorSpaceOperations[Vector[D]] {
    override def add(v: Vector[D], w: Vector[D]): Vector[D] = v + w
    override def multiply(v: Vector[D], w: Vector[D]): Vector[D] =
      // Builds the vector component by component over the space's dimensionality.
      space.createVector(Array.tabulate(space.dimensionality)(i => v(i) * w(i)))
    override def scale(v: Vector[D], l: Double): Vector[D] = v * l
    override def dot(v: Vector[D], w: Vector[D]): Double = v.dot(w)
    override val zero: Vector[D] = Vector.zeros[D]
  }

  /** Optional values: None acts as the zero, so sums and averages skip it. */
  def optionSpace[A](implicit ops: ColorSpaceOperations[A]): ColorSpaceOperations[Option[A]] = new ColorSpaceOperations[Option[A]] {
    // Some plus None keeps the present value and two Nones stay None, so summing Some(2.0), None,
    // Some(3.0) gives Some(5.0).
    override def add(pix1: Option[A], pix2: Option[A]): Option[A] = (pix1, pix2) match {
      case (Some(a), Some(b)) => Some(ops.add(a, b))
      case (None, b) => b
      case (a, None) => a
    }
    // Unlike add, a missing factor makes the product None.
    override def multiply(pix1: Option[A], pix2: Option[A]): Option[A] =
      for (a <- pix1; b <- pix2) yield ops.multiply(a, b)
    override def scale(pix: Option[A], l: Double): Option[A] = pix.map(ops.scale(_, l))
    // A missing side contributes 0.0, so normSq(None) is 0.
    override def dot(pix1: Option[A], pix2: Option[A]): Double = (for (a <- pix1; b <- pix2) yield ops.dot(a, b)).getOrElse(0.0)
    override def zero: Option[A] = None
  }
}
