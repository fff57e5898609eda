/*
 * Scores render parameters by independent Gaussian log densities on one coefficient vector of the
 * render object: shape, colour or expression. Each prior takes its vector through `coefficients`,
 * which matches on the render object's type, and `gaussian` sums one normal log density per
 * coefficient. A render object that is neither model instance type throws.
 */
package faces.sampling.face.evaluators

import faces.parameters.{MoMoExpressInstance, MoMoInstance, RenderParameter}
import scalismo.sampling.DistributionEvaluator

/** Independent Gaussian priors on the model coefficients of the render object. */
object PriorEvaluators {

  /**
   * An empty sequence sums to 0. Example: one coefficient c = 1 with mean 0 and sdev 1 gives
   * -0.919 - 0 - 0.5 = -1.419.
   */
  private def gaussian(coefficients: Seq[Double], mean: Double, sdev: Double): Double =
    coefficients.map(c => -0.5 * math.log(2 * math.Pi) - math.log(sdev) - (c - mean) * (c - mean) / (2 * sdev * sdev)).sum

  /**
   * The caller supplies one extractor for each instance type, so each prior can pick a different
   * field.
   */
  private def coefficients(p: RenderParameter)(momo: MoMoInstance => Seq[Double], express: MoMoExpressInstance => Seq[Double]) =
    p.renderObject match {
      case m: MoMoInstance => momo(m)
      case e: MoMoExpressInstance => express(e)
      // Any other render object cannot be scored, and this exception reaches the sampler through
      // logValue.
      case o => throw new IllegalArgumentException(s"no model coefficients in $o")
    }

  case class GaussianShapePrior(mean: Double, sdev: Double) extends DistributionEvaluator[RenderParameter] {
    override def logValue(p: RenderParameter): Double = gaussian(coefficients(p)(_.shape, _.shape), mean, sdev)
  }

  case class GaussianTexturePrior(mean: Double, sdev: Double) extends DistributionEvaluator[RenderParameter] {
    override def logValue(p: RenderParameter): Double = gaussian(coefficients(p)(_.color, _.color), mean, sdev)
  }

  /** A neutral MoMoInstance has no expression coefficients: its value is 0. */
  case class GaussianExpressionPrior(mean: Double, sdev: Double) extends DistributionEvaluator[RenderParameter] {
    override def logValue(p: RenderParameter): Double = gaussian(coefficients(p)(_ => Nil, _.expression), mean, sdev)
  }
}
