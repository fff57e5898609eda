package faces.render

import scalismo.geometry.{Point, Vector, _2D, _3D}

/**
  * Viewing volume of a camera at the origin looking down -z: the window [left, right] x [bottom, top] lies on the
  * near plane (at distance `near`), and the volume ends at distance `far`. A perspective projection opens the
  * window towards the far plane; an orthographic projection uses the window as a box of constant size.
  */
case class Frustum(left: Double, right: Double, bottom: Double, top: Double, near: Double, far: Double) {
  require(near > 0 && far > near, s"frustum needs 0 < near < far, got near=$near, far=$far")

  /** The same opening angles with another near plane. */
  def withNear(newNear: Double): Frustum = {
    val s = newNear / near
    Frustum(left * s, right * s, bottom * s, top * s, newNear, far)
  }

  /**
    * The same window size, centred at `center`, given in units of the window's half width and half height
    * (Point(0, 0) is the symmetric frustum, Point(1, 0) puts the centre on the present right border's position).
    */
  def withCenter(center: Point[_2D]): Frustum = {
    val (hw, hh) = ((right - left) / 2, (top - bottom) / 2)
    Frustum(center.x * hw - hw, center.x * hw + hw, center.y * hh - hh, center.y * hh + hh, near, far)
  }

  /** The window the perspective frustum cuts at `distance`, as the box of an orthographic projection. */
  def closestOrthographic(distance: Double): Frustum = {
    val s = distance / near
    Frustum(left * s, right * s, bottom * s, top * s, near, far)
  }
}

object Frustum {
  /** Pinhole camera with focal length `focalLength` and a centred sensor of size `sensorSize` (same units). */
  def fromFocalWithSensor(focalLength: Double, sensorSize: Vector[_2D], near: Double, far: Double): Frustum = {
    val (hw, hh) = (sensorSize.x / 2 * near / focalLength, sensorSize.y / 2 * near / focalLength)
    Frustum(-hw, hw, -hh, hh, near, far)
  }

  /** Focal length in units of half the image height, image width / height = `aspect`. */
  def fromFocal(focalLength: Double, aspect: Double, near: Double, far: Double): Frustum =
    fromFocalWithSensor(focalLength, Vector(2 * aspect, 2.0), near, far)

  /** Symmetric window of height `height` and width `aspect` * `height`. */
  def fromHeight(height: Double, aspect: Double, near: Double, far: Double): Frustum =
    Frustum(-height * aspect / 2, height * aspect / 2, -height / 2, height / 2, near, far)
}

/**
  * Projection of camera coordinates into normalized device coordinates: the frustum's window maps to
  * [-1, 1] x [-1, 1], and the depth (distance along -z) maps linearly from [near, far] to z in [-1, 1].
  */
trait FrustumProjection {
  def frustum: Frustum

  /** Camera coordinates to normalized device coordinates. */
  def apply(p: Point[_3D]): Point[_3D]

  /** Normalized device coordinates back to camera coordinates. */
  def inverse(p: Point[_3D]): Point[_3D]

  /** Point shader that moves model points to camera coordinates with `modelView` and projects them. */
  def pointShader(modelView: Transform3D): PointShader = new PointShader {
    override def apply(p: Point[_3D]): Point[_3D] = FrustumProjection.this.apply(modelView(p))
  }

  protected def depthToNDC(d: Double): Double = 2 * (d - frustum.near) / (frustum.far - frustum.near) - 1
  protected def ndcToDepth(z: Double): Double = (z + 1) / 2 * (frustum.far - frustum.near) + frustum.near
  protected def windowToNDC(x: Double, y: Double): (Double, Double) = {
    val f = frustum
    ((2 * x - (f.right + f.left)) / (f.right - f.left), (2 * y - (f.top + f.bottom)) / (f.top - f.bottom))
  }
  protected def ndcToWindow(x: Double, y: Double): (Double, Double) = {
    val f = frustum
    ((x * (f.right - f.left) + f.right + f.left) / 2, (y * (f.top - f.bottom) + f.top + f.bottom) / 2)
  }
}

/** Perspective projection: points are scaled onto the near plane by near / depth. */
class FrustumPinholeProjection(val frustum: Frustum) extends FrustumProjection {
  override def apply(p: Point[_3D]): Point[_3D] = {
    val d = -p.z
    val (x, y) = windowToNDC(p.x * frustum.near / d, p.y * frustum.near / d)
    Point(x, y, depthToNDC(d))
  }

  override def inverse(p: Point[_3D]): Point[_3D] = {
    val d = ndcToDepth(p.z)
    val (x, y) = ndcToWindow(p.x, p.y)
    Point(x * d / frustum.near, y * d / frustum.near, -d)
  }
}

/** Orthographic projection: x and y are mapped from the window box regardless of depth. */
class FrustumOrthographicProjection(val frustum: Frustum) extends FrustumProjection {
  override def apply(p: Point[_3D]): Point[_3D] = {
    val (x, y) = windowToNDC(p.x, p.y)
    Point(x, y, depthToNDC(-p.z))
  }

  override def inverse(p: Point[_3D]): Point[_3D] = {
    val (x, y) = ndcToWindow(p.x, p.y)
    Point(x, y, -ndcToDepth(p.z))
  }
}
