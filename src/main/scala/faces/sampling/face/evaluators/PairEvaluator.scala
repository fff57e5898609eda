package faces.sampling.face.evaluators

import scalismo.sampling.DistributionEvaluator

/** Log density of a value given a reference value. */
trait PairEvaluator[A] {
  def logValue(reference: A, sample: A): Double

  /** The density of samples around the fixed `reference`. */
  def toDistributionEvaluator(reference: A): DistributionEvaluator[A] = {
    val pair = this
    new DistributionEvaluator[A] {
      override def logValue(sample: A): Double = pair.logValue(reference, sample)
    }
  }
}
