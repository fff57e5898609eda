package faces.render

import breeze.linalg.{DenseMatrix, inv}
import scalismo.geometry.{Point, Vector, _3D}

/** A transform of 3D space. Points are mapped fully, vectors by the transform's linear part. */
trait Transform3D {
  def apply(p: Point[_3D]): Point[_3D]
  def apply(v: Vector[_3D]): Vector[_3D]
}

trait InvertibleTransform3D extends Transform3D {
  def inverted: InvertibleTransform3D
}

/** Affine transform x -> M x + t, given by its homogeneous 4x4 matrix. */
trait AffineTransform3D extends InvertibleTransform3D {
  def matrix4: DenseMatrix[Double]

  override def apply(p: Point[_3D]): Point[_3D] = {
    val m = matrix4
    Point(
      m(0, 0) * p.x + m(0, 1) * p.y + m(0, 2) * p.z + m(0, 3),
      m(1, 0) * p.x + m(1, 1) * p.y + m(1, 2) * p.z + m(1, 3),
      m(2, 0) * p.x + m(2, 1) * p.y + m(2, 2) * p.z + m(2, 3))
  }

  override def apply(v: Vector[_3D]): Vector[_3D] = {
    val m = matrix4
    Vector(
      m(0, 0) * v.x + m(0, 1) * v.y + m(0, 2) * v.z,
      m(1, 0) * v.x + m(1, 1) * v.y + m(1, 2) * v.z,
      m(2, 0) * v.x + m(2, 1) * v.y + m(2, 2) * v.z)
  }

  override def inverted: AffineTransform3D = AffineTransform3D(inv(matrix4))

  /** This transform after `other`: x -> this(other(x)). */
  def compose(other: AffineTransform3D): AffineTransform3D = AffineTransform3D(matrix4 * other.matrix4)
}

object AffineTransform3D {
  def apply(m: DenseMatrix[Double]): AffineTransform3D = new AffineTransform3D {
    override val matrix4: DenseMatrix[Double] = m
  }
}

/** Right-handed rotation by `angle` (radians) about `axis` (through the origin, any length). */
case class Rotation3D(angle: Double, axis: Vector[_3D]) extends AffineTransform3D {
  /** 3x3 rotation matrix (Rodrigues' formula). */
  lazy val rotationMatrix: DenseMatrix[Double] = {
    val n = axis.normalize
    val (c, s) = (math.cos(angle), math.sin(angle))
    val t = 1 - c
    DenseMatrix(
      (t * n.x * n.x + c, t * n.x * n.y - s * n.z, t * n.x * n.z + s * n.y),
      (t * n.x * n.y + s * n.z, t * n.y * n.y + c, t * n.y * n.z - s * n.x),
      (t * n.x * n.z - s * n.y, t * n.y * n.z + s * n.x, t * n.z * n.z + c))
  }

  override lazy val matrix4: DenseMatrix[Double] = {
    val m = DenseMatrix.eye[Double](4)
    m(0 until 3, 0 until 3) := rotationMatrix
    m
  }

  override def inverted: Rotation3D = Rotation3D(-angle, axis)
}

case class Translation3D(translation: Vector[_3D]) extends AffineTransform3D {
  override lazy val matrix4: DenseMatrix[Double] = {
    val m = DenseMatrix.eye[Double](4)
    for (i <- 0 until 3) m(i, 3) = translation(i)
    m
  }

  override def apply(p: Point[_3D]): Point[_3D] = p + translation
  override def apply(v: Vector[_3D]): Vector[_3D] = v
  override def inverted: Translation3D = Translation3D(translation * -1.0)
}

/**
  * Normalized device coordinates (x, y in [-1, 1], y up) to window coordinates of a width x height image:
  * pixel centres at integer coordinates, y up, the window spanning [-0.5, width - 0.5] x [-0.5, height - 0.5].
  * z is kept. Window row y is image row `height - 1 - y`: whoever writes into an image flips y.
  */
case class WindowTransform(width: Int, height: Int) extends AffineTransform3D {
  override lazy val matrix4: DenseMatrix[Double] = DenseMatrix(
    (width / 2.0, 0.0, 0.0, width / 2.0 - 0.5),
    (0.0, height / 2.0, 0.0, height / 2.0 - 0.5),
    (0.0, 0.0, 1.0, 0.0),
    (0.0, 0.0, 0.0, 1.0))
}
