/*
 * A 3D polygon mesh that adds face normals and conversion to and from TriangleMesh3D. Normals are
 * computed for all faces at once, in parallel, and wrapped in a CellProperty, so every coordinate
 * within a face returns that face's normal. Normals and conversion handle only Triangle and Quad
 * faces.
 */
package faces.mesh.polymesh

import scalismo.common.UnstructuredPointsDomain
import scalismo.geometry._
import scalismo.mesh.{TriangleCell, TriangleList, TriangleMesh3D}

case class PolyMesh3D(points: IndexedSeq[Point[_3D]], faceList: FaceList) extends PolyMesh[_3D] {

  val domain = UnstructuredPointsDomain(points)

  def pointsInCell(faceId: Int): IndexedSeq[Point[_3D]] = {
    faceList.face(faceId).pointIds.map(points(_))
  }

  def cellNormals: PMProperty[Vector[_3D]] = {
    // The parallel map keeps index order, so normal i belongs to face i.
    val cellNormals = faceList.faceIds.par.map { fId => computeCellNormal(faceList.face(fId)) }.toIndexedSeq
    CellProperty[Vector[_3D]](faceList, cellNormals)
  }

  override def surface: PMProperty[Point[_3D]] = PointProperty(faceList, points)

  def computeCellNormal(cell: PolyFace): Vector[_3D] = {
    cell match {
      // By the right-hand rule, counter-clockwise order p1, p2, p3 points the normal toward the
      // viewer.
      case Triangle(p1, p2, p3) =>
        val u: Vector[_3D] = points(p2) - points(p1)
        val v: Vector[_3D] = points(p3) - points(p1)
        u.crossproduct(v).normalize
      // Crosses the diagonals p1→p3 and p2→p4, so all four points count.
      case Quad(p1, p2, p3, p4) =>
        val u: Vector[_3D] = points(p3) - points(p1)
        val v: Vector[_3D] = points(p4) - points(p2)
        u.crossproduct(v).normalize
      case _ => throw new Exception("Unknown polygon cell, do not know how to calculate normal")
    }
  }

  def toTriangleMesh3D: TriangleMesh3D = {
    val triangles = faceList.faces.flatMap {
      case Triangle(p1, p2, p3) => IndexedSeq(TriangleCell(p1, p2, p3))
      case Quad(p1, p2, p3, p4) => IndexedSeq(TriangleCell(p1, p2, p4), TriangleCell(p2, p3, p4))
      case _ => throw new Exception("Mesh contains unknown polygon")
    }

    TriangleMesh3D(domain.points.toIndexedSeq, TriangleList(triangles))
  }

}

object PolyMesh3D {
  /**
   * Triangles keep their point ids and order, and the implicit Create3D builds a PolyMesh3D.
   */
  def fromTriangleMesh(mesh: TriangleMesh3D): PolyMesh[_3D] = {
    val faceList = mesh.triangles.map{ t => Triangle(t.ptId1, t.ptId2, t.ptId3)}
    PolyMesh(mesh.pointSet.points.toIndexedSeq, FaceList(faceList))
  }
}
