// Stand-in for the outside scalismo library (not available here): specificity and generalization of shape models, written from its callers.
package scalismo.statisticalmodel.dataset

import scalismo.mesh.TriangleMesh3D
import scalismo.statisticalmodel.StatisticalMeshModel

import scala.util.Random

/** Model quality measures; the distance of two meshes in correspondence is their mean point-to-point distance. */
object ModelMetrics {

  /** Mean distance of `samples` random model instances to their closest mesh of the data. */
  def specificity(model: StatisticalMeshModel, data: Seq[TriangleMesh3D], samples: Int)(implicit rnd: Random = new Random()): Double =
    Seq.fill(samples)(model.sample).map(s => data.map(distance(s, _)).min).sum / samples

  /** Mean distance of the meshes of the collection to their projection into the model. */
  def generalization(model: StatisticalMeshModel, dc: DataCollection): Double =
    dc.meshes.map(m => distance(m, model.project(m))).sum / dc.meshes.size

  private def distance(a: TriangleMesh3D, b: TriangleMesh3D): Double = {
    val pa = a.pointSet.pointSequence
    val pb = b.pointSet.pointSequence
    pa.indices.map(i => (pa(i) - pb(i)).norm).sum / pa.size
  }
}
