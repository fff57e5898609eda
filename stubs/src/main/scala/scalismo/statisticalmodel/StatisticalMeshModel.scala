// Stand-in for the outside scalismo library (not available here): linear (PCA) shape models of meshes, written from its callers.
package scalismo.statisticalmodel

import breeze.linalg.{DenseMatrix, DenseVector}
import scalismo.geometry.Point
import scalismo.mesh.TriangleMesh3D

import scala.util.Random

/**
 * Shape model over the points of a reference mesh: `instance(c) = mean + basis * (sqrt(variance) :* c)`
 * on the interleaved coordinates x0,y0,z0,x1,..., the basis columns orthonormal.
 */
case class StatisticalMeshModel(referenceMesh: TriangleMesh3D, mean: DenseVector[Double], basis: DenseMatrix[Double], variance: DenseVector[Double]) {
  require(mean.length == 3 * referenceMesh.pointSet.numberOfPoints && basis.rows == mean.length && basis.cols == variance.length,
    "StatisticalMeshModel: inconsistent sizes")

  def rank: Int = variance.length

  private val sdev = variance.map(math.sqrt)

  def instance(coefficients: DenseVector[Double]): TriangleMesh3D = {
    val v = mean + basis * (sdev :* coefficients)
    TriangleMesh3D(IndexedSeq.tabulate(v.length / 3)(i => Point(v(3 * i), v(3 * i + 1), v(3 * i + 2))), referenceMesh.triangulation)
  }

  def sample(implicit rnd: Random): TriangleMesh3D = instance(DenseVector.fill(rank)(rnd.nextGaussian()))

  /** Coefficients of the model instance closest to a mesh in correspondence with the reference. */
  def coefficients(mesh: TriangleMesh3D): DenseVector[Double] = {
    val v = DenseVector(mesh.pointSet.pointSequence.flatMap(p => Seq(p.x, p.y, p.z)).toArray)
    (basis.t * (v - mean)) :/ sdev.map(s => if (s > 0) s else 1.0)
  }

  /** The closest model instance to a mesh in correspondence with the reference. */
  def project(mesh: TriangleMesh3D): TriangleMesh3D = instance(coefficients(mesh))
}
