// Stand-in for the outside scalismo library (not available here): best-sample logger of scalismo.sampling, written from its callers.
package scalismo.sampling.loggers

import scalismo.sampling.DistributionEvaluator

/** Keeps the logged state with the highest value of `evaluator`. */
class BestSampleLogger[A](evaluator: DistributionEvaluator[A]) extends ChainStateLogger[A] {
  private var best: Option[(A, Double)] = None

  override def logState(sample: A): Unit = {
    val value = evaluator.logValue(sample)
    if (!value.isNaN && best.forall(_._2 < value)) best = Some((sample, value))
  }

  def currentBestSample(): Option[A] = best.map(_._1)

  def currentBestValue(): Option[Double] = best.map(_._2)
}

object BestSampleLogger {
  def apply[A](evaluator: DistributionEvaluator[A]): BestSampleLogger[A] = new BestSampleLogger(evaluator)
}
