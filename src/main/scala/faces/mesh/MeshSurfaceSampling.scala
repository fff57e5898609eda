package faces.mesh

import scalismo.mesh.{BarycentricCoordinates, TriangleId, TriangleMesh3D}

import scala.collection.Searching._
import scala.util.Random

/** Random points on a mesh surface. */
object MeshSurfaceSampling {

  /** `n` points drawn independently and uniformly over the mesh's surface area. */
  def sampleUniformlyOnSurface(n: Int)(mesh: TriangleMesh3D)(implicit rnd: Random): IndexedSeq[(TriangleId, BarycentricCoordinates)] = {
    val areas = mesh.triangulation.triangles.map { t =>
      val p1 = mesh.pointSet.point(t.ptId1)
      (mesh.pointSet.point(t.ptId2) - p1).crossproduct(mesh.pointSet.point(t.ptId3) - p1).norm / 2
    }
    val cumulative = areas.scanLeft(0.0)(_ + _).tail
    IndexedSeq.fill(n) {
      val r = rnd.nextDouble() * cumulative.last
      // first triangle whose cumulative area exceeds r
      val t = math.min(cumulative.search(r) match {
        case Found(i) => i + 1
        case InsertionPoint(i) => i
      }, cumulative.size - 1)
      val s = math.sqrt(rnd.nextDouble())
      val u = rnd.nextDouble()
      (TriangleId(t), BarycentricCoordinates(1 - s, s * (1 - u), s * u))
    }
  }
}
