// Stand-in for the outside scalismo library (not available here): dimensions, points, vectors and square matrices, written from its callers.
package scalismo.geometry

/** Dimension marker types. */
sealed trait Dim
trait _2D extends Dim
trait _3D extends Dim

/** Type class of a D-dimensional space: its dimensionality and how to build points and vectors from coordinates. */
trait NDSpace[D <: Dim] {
  def dimensionality: Int
  def createPoint(data: Array[Double]): Point[D]
  def createVector(data: Array[Double]): Vector[D]
}

/** The implicit spaces live here, in the implicit scope of every `NDSpace[_xD]`. */
object Dim {
  implicit object TwoDSpace extends NDSpace[_2D] {
    override val dimensionality = 2
    override def createPoint(d: Array[Double]): Point[_2D] = Point2D(d(0), d(1))
    override def createVector(d: Array[Double]): Vector[_2D] = Vector2D(d(0), d(1))
  }
  implicit object ThreeDSpace extends NDSpace[_3D] {
    override val dimensionality = 3
    override def createPoint(d: Array[Double]): Point[_3D] = Point3D(d(0), d(1), d(2))
    override def createVector(d: Array[Double]): Vector[_3D] = Vector3D(d(0), d(1), d(2))
  }
}

/** A point in D-dimensional space. The concrete classes narrow the result types. */
abstract class Point[D <: Dim] {
  def dimensionality: Int
  def apply(i: Int): Double
  def +(that: Vector[D]): Point[D]
  def -(that: Vector[D]): Point[D]
  def -(that: Point[D]): Vector[D]
  def toVector: Vector[D]
  def map(f: Double => Double): Point[D]
}

/** A vector in D-dimensional space. The concrete classes narrow the result types. */
abstract class Vector[D <: Dim] {
  def dimensionality: Int
  def apply(i: Int): Double
  def +(that: Vector[D]): Vector[D]
  def -(that: Vector[D]): Vector[D]
  def *(s: Double): Vector[D]
  def unary_- : Vector[D] = this * -1.0
  def /(s: Double): Vector[D] = this * (1.0 / s)
  def toPoint: Point[D]
  def map(f: Double => Double): Vector[D]
  def dot(that: Vector[D]): Double = {
    var s = 0.0
    var i = 0
    while (i < dimensionality) { s += apply(i) * that(i); i += 1 }
    s
  }
  def norm2: Double = dot(this)
  def norm: Double = math.sqrt(norm2)
  def normalize: Vector[D] = this / norm
  def toArray: Array[Double] = Array.tabulate(dimensionality)(apply)
}

case class Point2D(x: Double, y: Double) extends Point[_2D] {
  override def dimensionality = 2
  override def apply(i: Int): Double = i match { case 0 => x; case 1 => y; case _ => throw new IndexOutOfBoundsException(s"$i") }
  override def +(v: Vector[_2D]): Point2D = Point2D(x + v(0), y + v(1))
  override def -(v: Vector[_2D]): Point2D = Point2D(x - v(0), y - v(1))
  override def -(p: Point[_2D]): Vector2D = Vector2D(x - p(0), y - p(1))
  override def toVector: Vector2D = Vector2D(x, y)
  override def map(f: Double => Double): Point2D = Point2D(f(x), f(y))
}

case class Point3D(x: Double, y: Double, z: Double) extends Point[_3D] {
  override def dimensionality = 3
  override def apply(i: Int): Double = i match { case 0 => x; case 1 => y; case 2 => z; case _ => throw new IndexOutOfBoundsException(s"$i") }
  override def +(v: Vector[_3D]): Point3D = Point3D(x + v(0), y + v(1), z + v(2))
  override def -(v: Vector[_3D]): Point3D = Point3D(x - v(0), y - v(1), z - v(2))
  override def -(p: Point[_3D]): Vector3D = Vector3D(x - p(0), y - p(1), z - p(2))
  override def toVector: Vector3D = Vector3D(x, y, z)
  override def map(f: Double => Double): Point3D = Point3D(f(x), f(y), f(z))
}

case class Vector2D(x: Double, y: Double) extends Vector[_2D] {
  override def dimensionality = 2
  override def apply(i: Int): Double = i match { case 0 => x; case 1 => y; case _ => throw new IndexOutOfBoundsException(s"$i") }
  override def +(v: Vector[_2D]): Vector2D = Vector2D(x + v(0), y + v(1))
  override def -(v: Vector[_2D]): Vector2D = Vector2D(x - v(0), y - v(1))
  override def *(s: Double): Vector2D = Vector2D(x * s, y * s)
  override def toPoint: Point2D = Point2D(x, y)
  override def map(f: Double => Double): Vector2D = Vector2D(f(x), f(y))
}

case class Vector3D(x: Double, y: Double, z: Double) extends Vector[_3D] {
  override def dimensionality = 3
  override def apply(i: Int): Double = i match { case 0 => x; case 1 => y; case 2 => z; case _ => throw new IndexOutOfBoundsException(s"$i") }
  override def +(v: Vector[_3D]): Vector3D = Vector3D(x + v(0), y + v(1), z + v(2))
  override def -(v: Vector[_3D]): Vector3D = Vector3D(x - v(0), y - v(1), z - v(2))
  override def *(s: Double): Vector3D = Vector3D(x * s, y * s, z * s)
  override def toPoint: Point3D = Point3D(x, y, z)
  override def map(f: Double => Double): Vector3D = Vector3D(f(x), f(y), f(z))
  override def dot(v: Vector[_3D]): Double = x * v(0) + y * v(1) + z * v(2)
  /** Cross product this × v. */
  def crossproduct(v: Vector[_3D]): Vector3D =
    Vector3D(y * v(2) - z * v(1), z * v(0) - x * v(2), x * v(1) - y * v(0))
}

object Point {
  def apply(x: Double, y: Double): Point[_2D] = Point2D(x, y)
  def apply(x: Double, y: Double, z: Double): Point[_3D] = Point3D(x, y, z)
  /** Point at radius r, inclination theta (0 = +z pole) and azimuth phi (from +x towards +y). */
  def fromSpherical(r: Double, theta: Double, phi: Double): Point[_3D] = Vector.fromSpherical(r, theta, phi).toPoint

  implicit def parametricToConcrete2D(p: Point[_2D]): Point2D = p match {
    case c: Point2D => c
    case _ => Point2D(p(0), p(1))
  }
  implicit def parametricToConcrete3D(p: Point[_3D]): Point3D = p match {
    case c: Point3D => c
    case _ => Point3D(p(0), p(1), p(2))
  }
}

object Point3D {
  val origin: Point3D = Point3D(0, 0, 0)
}

object Vector {
  def apply(x: Double, y: Double): Vector[_2D] = Vector2D(x, y)
  def apply(x: Double, y: Double, z: Double): Vector[_3D] = Vector3D(x, y, z)
  def zeros[D <: Dim](implicit space: NDSpace[D]): Vector[D] = space.createVector(Array.fill(space.dimensionality)(0.0))
  /** Vector of length r, inclination theta (0 = +z) and azimuth phi (from +x towards +y). */
  def fromSpherical(r: Double, theta: Double, phi: Double): Vector[_3D] =
    Vector3D(r * math.sin(theta) * math.cos(phi), r * math.sin(theta) * math.sin(phi), r * math.cos(theta))

  implicit def parametricToConcrete2D(v: Vector[_2D]): Vector2D = v match {
    case c: Vector2D => c
    case _ => Vector2D(v(0), v(1))
  }
  implicit def parametricToConcrete3D(v: Vector[_3D]): Vector3D = v match {
    case c: Vector3D => c
    case _ => Vector3D(v(0), v(1), v(2))
  }
}

object Vector3D {
  val unitX: Vector3D = Vector3D(1, 0, 0)
  val unitY: Vector3D = Vector3D(0, 1, 0)
  val unitZ: Vector3D = Vector3D(0, 0, 1)
}

/** A D×D matrix, stored row by row. */
class SquareMatrix[D <: Dim](val data: Array[Double])(implicit space: NDSpace[D]) {
  private val n = space.dimensionality
  /**
   * Reads data(row * n + col) with no range check, so in 2D apply(0, 2) quietly returns entry (1,
   * 0). Scalismo's SquareMatrix instead checks both indices with require and reads its data column
   * by column (col * n + row), so the same data array stands for the transposed matrix there.
   */
  def apply(row: Int, col: Int): Double = data(row * n + col)
  def *(v: Vector[D]): Vector[D] = space.createVector(Array.tabulate(n)(r => (0 until n).map(c => apply(r, c) * v(c)).sum))
  def *(m: SquareMatrix[D]): SquareMatrix[D] =
    new SquareMatrix[D](Array.tabulate(n * n)(i => (0 until n).map(k => apply(i / n, k) * m(k, i % n)).sum))
  def *(s: Double): SquareMatrix[D] = new SquareMatrix[D](data.map(_ * s))
  def +(m: SquareMatrix[D]): SquareMatrix[D] = new SquareMatrix[D](Array.tabulate(n * n)(i => data(i) + m.data(i)))
  override def toString: String = data.grouped(n).map(_.mkString(", ")).mkString("SquareMatrix(", "; ", ")")
}

object SquareMatrix {
  /** Matrix from its rows. */
  def apply(r0: (Double, Double), r1: (Double, Double)): SquareMatrix[_2D] =
    new SquareMatrix[_2D](Array(r0._1, r0._2, r1._1, r1._2))
  def apply(r0: (Double, Double, Double), r1: (Double, Double, Double), r2: (Double, Double, Double)): SquareMatrix[_3D] =
    new SquareMatrix[_3D](Array(r0._1, r0._2, r0._3, r1._1, r1._2, r1._3, r2._1, r2._2, r2._3))
}
