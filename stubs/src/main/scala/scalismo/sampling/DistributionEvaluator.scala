// Stand-in for the outside scalismo library (not available here): evaluator traits of scalismo.sampling, written from its callers.
package scalismo.sampling

/** An (unnormalised) log density. */
trait DistributionEvaluator[A] {
  def logValue(sample: A): Double
}

/** Gradient of the log density. */
trait GradientEvaluator[A] {
  def gradient(sample: A): A
}
