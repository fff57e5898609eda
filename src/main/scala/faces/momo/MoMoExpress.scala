package faces.momo

import java.io.File

import breeze.linalg.DenseVector
import faces.mesh.VertexColorMesh3D
import scalismo.mesh.TriangleMesh3D

import scala.util.Try

/**
 * Morphable model with expressions: the neutral [[MoMo]] plus a PCA model of expression offsets,
 * added to the neutral shape.
 */
case class MoMoExpress(momo: MoMo, expression: PCAModel) {
  require(expression.mean.length == momo.shape.mean.length, "MoMoExpress: expression model size does not match")

  def referenceMesh: TriangleMesh3D = momo.referenceMesh

  def instance(coefficients: MoMoExpressCoefficients): VertexColorMesh3D = momo.mesh(
    momo.shape.instanceVector(coefficients.shape) + expression.instanceVector(coefficients.expression),
    momo.color.instanceVector(coefficients.color))
}

object MoMoExpress {
  /** Reads a model with an `expression` group besides the [[MoMo]] parts (layout in [[MoMo.load]]). */
  def load(file: File): Try[MoMoExpress] = MoMoH5.read(file)(h5 => MoMoExpress(MoMoH5.readMoMo(h5), MoMoH5.readPCA(h5, "expression")))
}

/** Shape, color and expression coefficients of a [[MoMoExpress]] instance. */
case class MoMoExpressCoefficients(shape: DenseVector[Double], color: DenseVector[Double], expression: DenseVector[Double])
