package faces.mesh.polymesh

import scalismo.geometry._
import scalismo.numerics.ValueInterpolator

/**
  * Barycentric Coordinate for a [[PolyFace]]
  *
  * A Barycentric coordinate assigns individual weights to a set of points. When applied to a mesh cell
  * it can be used to interpolate values between the points of the cell.
  *
  * A PolyBCC for a [[PolyFace]] with `length` number of vertices can continuously interpolate values on
  * the cell if the weights sum up to 1. However, the PolyBCC is an uneccessary strong requirement,
  * any tuple of finite weights can be applied.
  *
  * @param values Weights for each vertex in the cell
  */
case class PolyBCC(values: Array[Double]) {
  val length = values.length

  def normalized: PolyBCC = {
    val s = values.sum
    // A zero sum gives NaN or infinite weights; for example (1, 3) becomes (0.25, 0.75).
    PolyBCC(values.map(_ / s))
  }


  /**
    * Interpolate vertex values on the cell with the Barycentric Coordiante values
    *
    * @param property Values on every point, i.e. interpolation value for every vertex of the cell
    */
  def interpolate[A: ValueInterpolator](property: IndexedSeq[A]): A = {
    require(property.length == length, s"cannot interpolate wrong number of values, |bcc|=$length, |values|=${property.length}")
    var mix = property(0)
    var f = values(0)

    // mix holds the weighted average of the first i values and f their total weight; weights (1,
    // 1, 2) blend with 0.5, then 0.5.
    for(i <- 1 until length) {
      val s = f + values(i)
      // A zero running sum would divide by zero, so mix is kept unchanged.
      if (s > 0.0)
        mix = implicitly[ValueInterpolator[A]].blend(mix, property(i), f / s)
      f = s
    }

    mix
  }

  override def toString: String = "PolyBCC(" + values.mkString(", ") + ")"

}

object PolyBCC {

  /**
    * Barycentric coordinate at a vertex of the [[PolyFace]]
    */
  def canonical(vertexIndex: Int, length: Int): PolyBCC = {
    // Only the upper bound is checked; a negative index fails on the array write.
    require(vertexIndex < length, "no vertex id for this length")
    val bcc = Array.ofDim[Double](length)
    bcc(vertexIndex) = 1.0
    PolyBCC(bcc)
  }

  /**
    * Barycentric coordinate at the mid-point of the [[PolyFace]]
    */
  def mid(length: Int): PolyBCC = {
    // Equal weights, for example 0.25 each when length is 4.
    val mid = Array.fill[Double](length)( 1.0 / length)
    PolyBCC(mid)
  }

  /**
    * Signed area of a 2D triangle
    */
  def signedTriangleArea2D(a: Point[_2D], b: Point[_2D], c: Point[_2D]): Double = {
    // Positive when a, b, c run counter-clockwise with x right and y up.
    0.5 * ((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x))
  }

  /**
    * Area of a 3D triangle
    */
  def triangleArea3D(a: Point[_3D], b: Point[_3D], c: Point[_3D]): Double = {
    0.5 * ((b-a) crossproduct (c-a)).norm
  }

  /**
    * Barycentric Coordinate of a point `p` in a 2D polygon
    */
  def pointInPolyFace2DGenericArea(point: Point[_2D], vertices: IndexedSeq[Point[_2D]]): PolyBCC = {
    // generalized barcentric coordinates for arbitrary polygons.
    val n = vertices.length
    val bcc = Array.ofDim[Double](n)

    // calculate areas of triangle (rv[i-1], rv[i], rv[i+1])
    val triangleAreas = Array.tabulate(n) { i => math.abs(signedTriangleArea2D(vertices((i-1+n) % n), vertices(i), vertices((i+1) % n))) }

    // calculate areas of triangle (rv[i-1], rv[i], rp)
    val internalAreas = Array.tabulate(n) { i => math.abs(signedTriangleArea2D(vertices((i-1+n) % n), vertices(i), point)) }

    for (i <- vertices.indices) {
      val i1 = (i-1+n) % n
      var prodInternalAreas = 1.0

      // Multiplies the internal areas of every edge except the two touching vertex i, at indices i
      // and i+1.
      for(j <- (i+2) until (n+i)) {
        prodInternalAreas *= internalAreas(j % n)
      }
      bcc(i) = triangleAreas(i) * prodInternalAreas
    }
    // Normalizing makes the weights sum to 1.
    PolyBCC(bcc).normalized
  }

  def pointInPolyFace2D(point: Point[_2D], vertices: IndexedSeq[Point[_2D]]): PolyBCC = {
    if (vertices.length == 3) { // use a specialized triangle Barycentric Coordinates
      val p = point
      val v = vertices
      pointInTriangle2D(p, v(0), v(1), v(2))
    } else {
      pointInPolyFace2DGenericArea(point, vertices)
    }
  }

  def pointInTriangle2D(point: Point[_2D], v1: Point[_2D], v2: Point[_2D], v3: Point[_2D]): PolyBCC = {
    val x = point.x
    val y = point.y
    val x1 = v1.x
    val y1 = v1.y
    val x2 = v2.x
    val y2 = v2.y
    val x3 = v3.x
    val y3 = v3.y
    val A1 = y2-y3
    val A2 = y3-y1
    val A3 = y1-y2
    val B1 = x3-x2
    val B2 = x1-x3
    val B3 = x2-x1
    val C1 = x2*y3-x3*y2
    val C2 = x3*y1-x1*y3
    val C3 = x1*y2-x2*y1

    // Each entry is twice the signed area of the sub-triangle opposite a vertex; the sum is twice
    // the triangle's signed area, so outside points get negative weights.
    PolyBCC(Array(
      A1 * x + B1 * y + C1,
      A2 * x + B2 * y + C2,
      A3 * x + B3 * y + C3
    )).normalized
  }

}
