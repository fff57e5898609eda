// Stand-in for the outside scalismo library (not available here): barycentric coordinates in a triangle, written from its callers.
package scalismo.mesh

import scalismo.geometry.{Point, _2D}
import scalismo.numerics.ValueInterpolator

/** Weights a, b, c of a triangle's first, second and third corner. */
case class BarycentricCoordinates(a: Double, b: Double, c: Double) {
  /** The same weights scaled to sum to one. */
  def normalized: BarycentricCoordinates = {
    val s = a + b + c
    BarycentricCoordinates(a / s, b / s, c / s)
  }

  /** Mixes the corner values v1, v2, v3 with these weights. */
  def interpolateProperty[A](v1: A, v2: A, v3: A)(implicit interpolator: ValueInterpolator[A]): A =
    interpolator.barycentricInterpolation(v1, a, v2, b, v3, c)
}

object BarycentricCoordinates {
  /** The triangle's centroid. */
  val center: BarycentricCoordinates = BarycentricCoordinates(1.0 / 3, 1.0 / 3, 1.0 / 3)

  /** Weight 1 on corner i (0, 1 or 2). */
  def canonical(i: Int): BarycentricCoordinates = i match {
    case 0 => BarycentricCoordinates(1, 0, 0)
    case 1 => BarycentricCoordinates(0, 1, 0)
    case 2 => BarycentricCoordinates(0, 0, 1)
  }

  /** Coordinates of p in the triangle (a, b, c) of the plane; outside the triangle some weights are negative. */
  def pointInTriangle(p: Point[_2D], a: Point[_2D], b: Point[_2D], c: Point[_2D]): BarycentricCoordinates = {
    val det = (b.y - c.y) * (a.x - c.x) + (c.x - b.x) * (a.y - c.y)
    val wa = ((b.y - c.y) * (p.x - c.x) + (c.x - b.x) * (p.y - c.y)) / det
    val wb = ((c.y - a.y) * (p.x - c.x) + (a.x - c.x) * (p.y - c.y)) / det
    BarycentricCoordinates(wa, wb, 1.0 - wa - wb)
  }
}
