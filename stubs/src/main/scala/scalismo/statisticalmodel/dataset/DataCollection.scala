// Stand-in for the outside scalismo library (not available here): collections of meshes in correspondence, written from its callers.
package scalismo.statisticalmodel.dataset

import scalismo.mesh.TriangleMesh3D

/** Meshes in correspondence with a reference mesh (same number of points, same order). */
case class DataCollection(reference: TriangleMesh3D, meshes: Seq[TriangleMesh3D])

object DataCollection {
  /** The collection of the meshes that match the reference (None if none does), and the meshes left out. */
  def fromMeshSequence(reference: TriangleMesh3D, meshes: Seq[TriangleMesh3D]): (Option[DataCollection], Seq[TriangleMesh3D]) = {
    val (good, bad) = meshes.partition(_.pointSet.numberOfPoints == reference.pointSet.numberOfPoints)
    (if (good.isEmpty) None else Some(DataCollection(reference, good)), bad)
  }
}
