package faces.parameters

import breeze.linalg.DenseVector
import faces.momo.{MoMoCoefficients, MoMoExpressCoefficients}

/** What a [[RenderParameter]] renders: the coefficients of a model instance. */
sealed trait RenderObject

/** Instance of a neutral morphable model (`faces.momo.MoMo`), given by its coefficients and the model location. */
case class MoMoInstance(shape: IndexedSeq[Double], color: IndexedSeq[Double], modelURI: String) extends RenderObject {
  def coefficients: MoMoCoefficients = MoMoCoefficients(shape, color)

  /** The same instance with the given numbers of coefficients: cut off, or padded with zeros. */
  def withNumberOfCoefficients(shapeCount: Int, colorCount: Int): MoMoInstance =
    copy(shape = MoMoInstance.resize(shape, shapeCount), color = MoMoInstance.resize(color, colorCount))
}

object MoMoInstance {
  private[parameters] def resize(c: IndexedSeq[Double], n: Int): IndexedSeq[Double] = c.take(n).toIndexedSeq ++ IndexedSeq.fill(n - c.size)(0.0)
}

/** Instance of a morphable model with expressions (`faces.momo.MoMoExpress`). */
case class MoMoExpressInstance(shape: IndexedSeq[Double], color: IndexedSeq[Double], expression: IndexedSeq[Double], modelURI: String) extends RenderObject {
  def coefficients: MoMoExpressCoefficients =
    MoMoExpressCoefficients(DenseVector(shape.toArray), DenseVector(color.toArray), DenseVector(expression.toArray))

  /** The same instance with the given numbers of coefficients: cut off, or padded with zeros. */
  def withNumberOfCoefficients(shapeCount: Int, colorCount: Int, expressionCount: Int): MoMoExpressInstance = copy(
    shape = MoMoInstance.resize(shape, shapeCount), color = MoMoInstance.resize(color, colorCount),
    expression = MoMoInstance.resize(expression, expressionCount))

  /** The neutral part: this instance without its expression. */
  def toMoMoInstancePart: MoMoInstance = MoMoInstance(shape, color, modelURI)
}
