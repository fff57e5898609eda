// Stand-in for the outside scalismo library (not available here): triangle topology, written from its callers.
package scalismo.mesh

import scalismo.common.PointId

/** Index of a triangle in a triangulation. */
case class TriangleId(id: Int)

/** A triangle given by the ids of its three corners, in winding order. */
case class TriangleCell(ptId1: PointId, ptId2: PointId, ptId3: PointId) {
  def pointIds: IndexedSeq[PointId] = IndexedSeq(ptId1, ptId2, ptId3)
}

/** The triangles of a mesh; triangle `TriangleId(i)` is `triangles(i)`. */
case class TriangleList(triangles: IndexedSeq[TriangleCell]) {
  def triangleIds: IndexedSeq[TriangleId] = triangles.indices.map(TriangleId)
  def triangle(id: TriangleId): TriangleCell = triangles(id.id)
  /** The ids of all points used by a triangle, in ascending order. */
  lazy val pointIds: IndexedSeq[PointId] = triangles.flatMap(_.pointIds).distinct.sortBy(_.id)
  /** For every point id up to the largest one used, the triangles that contain it. */
  lazy val adjacentTrianglesForPoint: IndexedSeq[IndexedSeq[TriangleId]] = {
    val adjacent = Array.fill(if (triangles.isEmpty) 0 else pointIds.last.id + 1)(IndexedSeq.newBuilder[TriangleId])
    for ((t, i) <- triangles.zipWithIndex; p <- t.pointIds) adjacent(p.id) += TriangleId(i)
    adjacent.map(_.result()).toIndexedSeq
  }
}
