/*
 * A 2D polygon mesh over a point list; its surface interpolates point positions by barycentric
 * weights.
 */
package faces.mesh.polymesh

import scalismo.common.UnstructuredPointsDomain
import scalismo.geometry._

case class PolyMesh2D(points: IndexedSeq[Point[_2D]], faceList: FaceList) extends PolyMesh[_2D] {
  val domain = UnstructuredPointsDomain(points)
  override def surface: PMProperty[Point[_2D]] = PointProperty(faceList, points)

  override def pointsInCell(faceId: Int): IndexedSeq[Point[_2D]] = {
    faceList.face(faceId).pointIds.map(points(_))
  }
}
