// Stand-in for the outside scalismo library (not available here): product of evaluators of scalismo.sampling, written from its callers.
package scalismo.sampling.evaluators

import scalismo.sampling.DistributionEvaluator

/** Product of densities: the log values add up. */
class ProductEvaluator[A](val evaluators: Seq[DistributionEvaluator[A]]) extends DistributionEvaluator[A] {
  override def logValue(sample: A): Double = evaluators.map(_.logValue(sample)).sum
}

object ProductEvaluator {
  def apply[A](evaluators: DistributionEvaluator[A]*): ProductEvaluator[A] = new ProductEvaluator(evaluators)

  object implicits {
    implicit class ProductEvaluatorSyntax[A](evaluator: DistributionEvaluator[A]) {
      def *(other: DistributionEvaluator[A]): ProductEvaluator[A] = ProductEvaluator(evaluator, other)
    }
  }
}
