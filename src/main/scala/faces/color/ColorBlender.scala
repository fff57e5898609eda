package faces.color

import scalismo.geometry.{Point, _2D}
import scalismo.numerics.ValueInterpolator

/** Blends two values: `blend(obj1, obj2, l)` gives weight l to obj1 and 1 - l to obj2. */
trait ColorBlender[A] extends ValueInterpolator[A]

object ColorBlender {
  implicit def fromColorSpace[A](implicit ops: ColorSpaceOperations[A]): ColorBlender[A] = new ColorBlender[A] {
    override def blend(obj1: A, obj2: A, l: Double): A = ops.blend(obj1, obj2, l)
  }

  implicit object point2DBlender extends ColorBlender[Point[_2D]] {
    override def blend(obj1: Point[_2D], obj2: Point[_2D], l: Double): Point[_2D] =
      Point(obj1(0) * l + obj2(0) * (1.0 - l), obj1(1) * l + obj2(1) * (1.0 - l))
  }
}
