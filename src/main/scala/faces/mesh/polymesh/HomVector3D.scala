/*
 * Homogeneous 3D coordinates: points get w = 1 and direction vectors w = 0, matching 4x4
 * transforms in Breeze form.
 */
package faces.mesh.polymesh

import breeze.linalg.DenseVector
import scalismo.geometry._

case class HomVector3D(x: Double, y: Double, z: Double, w: Double) {
  /**
   * Divides by w, e.g. (2, 4, 6, 2) gives (1, 2, 3); with w = 0 the result is infinite or NaN.
   */
  def toVector: Vector[_3D] = Vector(x / w, y / w, z / w)

  def toBreezeVector = DenseVector(x, y, z, w)
}

object HomVector3D {
  def apply(point: Point[_3D]): HomVector3D = {
    HomVector3D(point.x, point.y, point.z, 1.0)
  }

  def apply(point: Vector[_3D]): HomVector3D = {
    HomVector3D(point.x, point.y, point.z, 0.0)
  }

  def fromBreezeVector(v: DenseVector[Double]) = {
    // Only a length-4 vector maps onto x, y, z, w.
    require(v.length == 4, "invalid dimensionality")
    HomVector3D(v(0), v(1), v(2), v(3))
  }
}
