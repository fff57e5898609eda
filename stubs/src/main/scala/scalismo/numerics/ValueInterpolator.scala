// Stand-in for the outside scalismo library (not available here): the value-interpolation type class, written from its callers.
package scalismo.numerics

import scalismo.geometry.{Dim, Point, Vector}

/** Type class for mixing values with weights, e.g. interpolating vertex values inside a triangle. */
trait ValueInterpolator[A] {
  /** Weighted mix `l * obj1 + (1 - l) * obj2`: l is the weight of obj1. */
  def blend(obj1: A, obj2: A, l: Double): A

  /** Mix of three values with weights f1, f2, f3 (relative weights; they need not sum to one). */
  def barycentricInterpolation(v1: A, f1: Double, v2: A, f2: Double, v3: A, f3: Double): A = {
    val f12 = f1 + f2
    val mix12 = if (f12 != 0.0) blend(v1, v2, f1 / f12) else v1
    val sum = f12 + f3
    if (sum != 0.0) blend(mix12, v3, f12 / sum) else mix12
  }

  /** Plain mean of all values. */
  def average(first: A, rest: A*): A = {
    var mix = first
    var n = 1
    for (v <- rest) {
      n += 1
      mix = blend(mix, v, (n - 1).toDouble / n)
    }
    mix
  }
}

object ValueInterpolator {
  def apply[A](implicit interpolator: ValueInterpolator[A]): ValueInterpolator[A] = interpolator

  implicit object DoubleInterpolator extends ValueInterpolator[Double] {
    override def blend(obj1: Double, obj2: Double, l: Double): Double = l * obj1 + (1.0 - l) * obj2
  }

  implicit def pointInterpolator[D <: Dim]: ValueInterpolator[Point[D]] = new ValueInterpolator[Point[D]] {
    override def blend(obj1: Point[D], obj2: Point[D], l: Double): Point[D] = obj2 + (obj1 - obj2) * l
  }

  implicit def vectorInterpolator[D <: Dim]: ValueInterpolator[Vector[D]] = new ValueInterpolator[Vector[D]] {
    override def blend(obj1: Vector[D], obj2: Vector[D], l: Double): Vector[D] = obj1 * l + obj2 * (1.0 - l)
  }
}
