/*
 * Sets out the shared shape of 2D and 3D polygon meshes, a point domain plus a face list, and
 * builds them through an implicit Create picked by dimension. PolyMesh.apply forwards to that
 * builder, so _2D points yield a PolyMesh2D and _3D points a PolyMesh3D. toTriangleMesh turns the
 * faces into triangle cells over the same points.
 */
package faces.mesh.polymesh

import scalismo.common.UnstructuredPointsDomain
import scalismo.geometry._
import scalismo.mesh.{TriangleCell, TriangleList, TriangleMesh}

trait PolyMesh[D <: Dim] {

  type PMProperty[A] = PolyMeshProperty[A]

  def faceList: FaceList

  def domain: UnstructuredPointsDomain[D]

  def pointsInCell(faceId: Int): IndexedSeq[Point[D]]

  // default surface property is the position map, i.e. returning the coordinate of the mesh
  def surface: PMProperty[Point[D]]

  def toTriangleMesh(implicit nDSpace: NDSpace[D],
                     tMeshCreate: TriangleMesh.Create[D],
                     upDomainCreate: UnstructuredPointsDomain.Create[D]): TriangleMesh[D] = {
    val triangles = faceList.faces.flatMap {
      case Triangle(p1, p2, p3) => IndexedSeq(TriangleCell(p1, p2, p3))
      // Splits the quad along the p2–p4 diagonal: (p1, p2, p4) and (p2, p3, p4).
      case Quad(p1, p2, p3, p4) => IndexedSeq(TriangleCell(p1, p2, p4), TriangleCell(p2, p3, p4))
      // Lines and any other face type stop the conversion.
      case _                    => throw new Exception("Mesh contains unknown polygon")
    }

    // Face point ids stay valid because the points keep their domain order.
    TriangleMesh[D](domain.points.toArray, TriangleList(triangles))
  }

}

object PolyMesh {
  def apply[D <: Dim](points: IndexedSeq[Point[D]], faceList: FaceList)(implicit builder: PolyMesh.Create[D]): PolyMesh[D] = {
    builder(points, faceList)
  }

  trait Create[D <: Dim] {
    def apply(points: IndexedSeq[Point[D]], faceList: FaceList): PolyMesh[D]
  }

  implicit object Create2D extends PolyMesh.Create[_2D] {
    override def apply(points: IndexedSeq[Point[_2D]], faceList: FaceList): PolyMesh[_2D] = PolyMesh2D(points, faceList)
  }
  implicit object Create3D extends PolyMesh.Create[_3D] {
    override def apply(points: IndexedSeq[Point[_3D]], faceList: FaceList): PolyMesh[_3D] = PolyMesh3D(points, faceList)
  }
}
