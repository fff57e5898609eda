package faces.parameters

import breeze.linalg.DenseMatrix
import faces.render.{AffineTransform3D, Rotation3D, Translation3D}
import scalismo.geometry.{Point, Vector, Vector3D, _2D, _3D}

/**
 * Placement of the rendered object in the world: a point p goes to `translation + R (scaling * p)`,
 * R = yaw (about y) after pitch (about x) after roll (about z), angles in radians.
 */
case class Pose(scaling: Double, translation: Vector[_3D], roll: Double, yaw: Double, pitch: Double) {
  /** Model to world coordinates. */
  def modelTransform: AffineTransform3D = Translation3D(translation) compose Pose.rotation(yaw, pitch, roll) compose
    AffineTransform3D(DenseMatrix.tabulate(4, 4)((i, j) => if (i != j) 0.0 else if (i < 3) scaling else 1.0))
}

object Pose {
  /** Identity: the object stays where it is. */
  val neutral = Pose(1.0, Vector(0.0, 0.0, 0.0), 0.0, 0.0, 0.0)

  /** Unrotated, 1000 units (1 m in mm) in front of the default camera. */
  val away1m = Pose(1.0, Vector(0.0, 0.0, -1000.0), 0.0, 0.0, 0.0)

  private[parameters] def rotation(yaw: Double, pitch: Double, roll: Double): AffineTransform3D =
    Rotation3D(yaw, Vector3D.unitY) compose Rotation3D(pitch, Vector3D.unitX) compose Rotation3D(roll, Vector3D.unitZ)
}

/**
 * Pinhole (or orthographic) camera at `translation`, turned by yaw (about y) after pitch (about x) after roll
 * (about z), looking down its -z axis. `focalLength` and `sensorSize` share one unit (e.g. mm); `principalPoint`
 * is where the optical axis meets the image, in normalized image coordinates ((0, 0) the centre, (1, 1) the top
 * right corner). `near` and `far` bound the rendered depth range. An orthographic camera keeps the scale the
 * perspective one has at the object's origin.
 */
case class Camera(focalLength: Double,
                  principalPoint: Vector[_2D],
                  sensorSize: Vector[_2D],
                  near: Double,
                  far: Double,
                  orthographic: Boolean,
                  translation: Vector[_3D] = Vector(0.0, 0.0, 0.0),
                  yaw: Double = 0.0,
                  pitch: Double = 0.0,
                  roll: Double = 0.0) {

  /** World to camera coordinates. */
  def viewTransform: AffineTransform3D =
    Rotation3D(-roll, Vector3D.unitZ) compose Rotation3D(-pitch, Vector3D.unitX) compose Rotation3D(-yaw, Vector3D.unitY) compose Translation3D(translation * -1.0)

  /** Position of the camera centre in the world. */
  def eyePosition: Point[_3D] = translation.toPoint
}

object Camera {
  /** 7.5 mm lens on a 2 mm x 2 mm sensor: about 27 cm wide at 1 m. */
  val default = Camera(7.5, Vector(0.0, 0.0), Vector(2.0, 2.0), 10.0, 1.0e6, orthographic = false)
}
