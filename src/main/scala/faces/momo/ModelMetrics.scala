package faces.momo

import faces.mesh.VertexColorMesh3D

import scala.util.Random

/**
 * Quality measures of a [[MoMo]] against a test set of meshes in correspondence with its reference:
 * specificity is the mean distance of random model samples to their closest test mesh, generalization
 * the mean distance of each test mesh to its best model reconstruction. Distances are the mean
 * per-vertex Euclidean distance of positions (shape) or of RGB colors (color).
 */
object ModelMetrics {

  def shapeSpecificity(model: MoMo, testset: Seq[VertexColorMesh3D], samples: Int)(implicit rnd: Random = new Random()): Double =
    specificity(model, testset, samples, shapeDistance)

  def colorSpecificity(model: MoMo, testset: Seq[VertexColorMesh3D], samples: Int)(implicit rnd: Random = new Random()): Double =
    specificity(model, testset, samples, colorDistance)

  def shapeGeneralization(model: MoMo, testset: Seq[VertexColorMesh3D]): Double = generalization(model, testset, shapeDistance)

  def colorGeneralization(model: MoMo, testset: Seq[VertexColorMesh3D]): Double = generalization(model, testset, colorDistance)

  private def specificity(model: MoMo, testset: Seq[VertexColorMesh3D], samples: Int, distance: (VertexColorMesh3D, VertexColorMesh3D) => Double)(implicit rnd: Random): Double =
    Seq.fill(samples)(model.sample).map(s => testset.map(distance(s, _)).min).sum / samples

  private def generalization(model: MoMo, testset: Seq[VertexColorMesh3D], distance: (VertexColorMesh3D, VertexColorMesh3D) => Double): Double =
    testset.map(m => distance(m, model.instance(model.coefficients(m)))).sum / testset.size

  private def shapeDistance(a: VertexColorMesh3D, b: VertexColorMesh3D): Double = {
    val pa = a.shape.pointSet.pointSequence
    val pb = b.shape.pointSet.pointSequence
    pa.indices.map(i => (pa(i) - pb(i)).norm).sum / pa.size
  }

  private def colorDistance(a: VertexColorMesh3D, b: VertexColorMesh3D): Double = {
    val ca = a.color.pointData
    val cb = b.color.pointData
    ca.indices.map { i => math.sqrt(math.pow(ca(i).r - cb(i).r, 2) + math.pow(ca(i).g - cb(i).g, 2) + math.pow(ca(i).b - cb(i).b, 2)) }.sum / ca.size
  }
}
