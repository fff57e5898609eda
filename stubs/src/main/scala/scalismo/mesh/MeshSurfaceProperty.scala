// Stand-in for the outside scalismo library (not available here): values defined on a triangle mesh surface, written from its callers.
package scalismo.mesh

import scalismo.common.PointId
import scalismo.numerics.ValueInterpolator

/** A value at every surface point, addressed by triangle and barycentric coordinates. */
trait MeshSurfaceProperty[A] {
  def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): A
  def triangulation: TriangleList

  def apply(triangleId: TriangleId, bcc: BarycentricCoordinates): A = onSurface(triangleId, bcc)

  /** The property with f applied to every value (evaluated on access). */
  def map[B](f: A => B): MeshSurfaceProperty[B] = {
    val self = this
    new MeshSurfaceProperty[B] {
      override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): B = f(self.onSurface(triangleId, bcc))
      override def triangulation: TriangleList = self.triangulation
    }
  }
}

/** The same value everywhere. */
case class ConstantProperty[A](triangulation: TriangleList, value: A) extends MeshSurfaceProperty[A] {
  override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): A = value
  def atPoint(pointId: PointId): A = value
}

/** One value per vertex, interpolated barycentrically inside each triangle. */
case class SurfacePointProperty[A](triangulation: TriangleList, pointData: IndexedSeq[A])(implicit interpolator: ValueInterpolator[A])
  extends MeshSurfaceProperty[A] {

  def atPoint(pointId: PointId): A = pointData(pointId.id)

  override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): A = {
    val t = triangulation.triangle(triangleId)
    bcc.interpolateProperty(pointData(t.ptId1.id), pointData(t.ptId2.id), pointData(t.ptId3.id))
  }
}

object SurfacePointProperty {
  /**
   * One value per vertex: the mean of the property at that vertex's corner over all triangles containing it
   * (e.g. a per-vertex colour or normal from per-triangle values). Every point id up to the largest one in the
   * triangulation must lie in a triangle.
   */
  def averagedPointProperty[A](triangulation: TriangleList, property: MeshSurfaceProperty[A])(implicit interpolator: ValueInterpolator[A]): SurfacePointProperty[A] = {
    val pointData = triangulation.adjacentTrianglesForPoint.zipWithIndex.map { case (triangleIds, pointId) =>
      require(triangleIds.nonEmpty, s"point $pointId lies in no triangle")
      val values = triangleIds.map { tId =>
        val corner = triangulation.triangle(tId).pointIds.indexWhere(_.id == pointId)
        property.onSurface(tId, BarycentricCoordinates.canonical(corner))
      }
      interpolator.average(values.head, values.tail: _*)
    }
    SurfacePointProperty(triangulation, pointData)
  }
}

/** One value per triangle, constant over it. */
case class TriangleProperty[A](triangulation: TriangleList, triangleData: IndexedSeq[A]) extends MeshSurfaceProperty[A] {
  override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): A = triangleData(triangleId.id)
}
