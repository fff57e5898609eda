/*
 * Homogeneous 2D coordinates: points get w = 1 and direction vectors w = 0, so a translation in a
 * 3x3 matrix moves points but not vectors.
 */
package faces.mesh.polymesh

import breeze.linalg.DenseVector
import scalismo.geometry._

case class HomVector2D(x: Double, y: Double, w: Double) {
  /**
   * Divides by w to get Cartesian values, e.g. (4, 2, 2) gives (2, 1); with w = 0 the doubles
   * become infinite or NaN.
   */
  def toVector: Vector[_2D] = Vector(x / w, y / w)

  def toBreezeVector = DenseVector(x, y, w)
}

object HomVector2D {
  def apply(point: Point[_2D]): HomVector2D = {
    HomVector2D(point.x, point.y, 1.0)
  }

  def apply(point: Vector[_2D]): HomVector2D = {
    HomVector2D(point.x, point.y, 0.0)
  }

  def fromBreezeVector(v: DenseVector[Double]) = {
    require(v.length == 3, "invalid dimensionality")
    HomVector2D(v(0), v(1), v(2))
  }
}
