// Stand-in for the outside scalismo library (not available here): triangle meshes, written from its callers.
package scalismo.mesh

import scalismo.common.UnstructuredPointsDomain
import scalismo.geometry.{Dim, Point, Vector, Vector3D, _3D}

/** Points plus triangles over them. */
trait TriangleMesh[D <: Dim] {
  def pointSet: UnstructuredPointsDomain[D]
  def triangulation: TriangleList
  def triangles: IndexedSeq[TriangleCell] = triangulation.triangles
}

object TriangleMesh {
  type TriangleId = scalismo.mesh.TriangleId

  def apply[D <: Dim](points: Array[Point[D]], topology: TriangleList)(implicit create: Create[D]): TriangleMesh[D] =
    create.createTriangleMesh(UnstructuredPointsDomain(points.toIndexedSeq), topology)

  /** Type class that builds the mesh class of dimension D. */
  trait Create[D <: Dim] {
    def createTriangleMesh(pointSet: UnstructuredPointsDomain[D], topology: TriangleList): TriangleMesh[D]
  }

  object Create {
    implicit object Create3D extends Create[_3D] {
      override def createTriangleMesh(pointSet: UnstructuredPointsDomain[_3D], topology: TriangleList) = TriangleMesh3D(pointSet, topology)
    }
  }
}

case class TriangleMesh3D(pointSet: UnstructuredPointsDomain[_3D], triangulation: TriangleList) extends TriangleMesh[_3D] {

  /** The surface point itself, interpolated from the vertices. */
  lazy val position: SurfacePointProperty[Point[_3D]] = SurfacePointProperty(triangulation, pointSet.pointSequence)

  /** Unit normal of each triangle, by the right-hand rule on its winding (zero for a degenerate triangle). */
  lazy val cellNormals: TriangleProperty[Vector[_3D]] = TriangleProperty(triangulation, triangles.map(t => unit(areaNormal(t))))

  /** Unit normal at each vertex: the area-weighted mean of the normals of the triangles around it, interpolated inside triangles. */
  lazy val vertexNormals: SurfacePointProperty[Vector[_3D]] = {
    val sums = Array.fill[Vector[_3D]](pointSet.numberOfPoints)(Vector3D(0, 0, 0))
    for (t <- triangles; n = areaNormal(t); p <- t.pointIds) sums(p.id) = sums(p.id) + n
    SurfacePointProperty(triangulation, sums.toIndexedSeq.map(unit))
  }

  /** The mesh with every point moved by f. */
  def transform(f: Point[_3D] => Point[_3D]): TriangleMesh3D = TriangleMesh3D(pointSet.points.map(f).toIndexedSeq, triangulation)

  /** Normal with the length of twice the triangle's area. */
  private def areaNormal(t: TriangleCell): Vector3D = {
    val p1 = pointSet.point(t.ptId1)
    (pointSet.point(t.ptId2) - p1).crossproduct(pointSet.point(t.ptId3) - p1)
  }

  private def unit(v: Vector[_3D]): Vector[_3D] = if (v.norm > 0) v.normalize else v
}

object TriangleMesh3D {
  def apply(points: IndexedSeq[Point[_3D]], topology: TriangleList): TriangleMesh3D = TriangleMesh3D(UnstructuredPointsDomain(points), topology)
}
