// Stand-in for the outside scalismo library (not available here): Metropolis(-Hastings) of scalismo.sampling, written from its callers.
package scalismo.sampling.algorithms

import scalismo.sampling._
import scalismo.sampling.loggers.AcceptRejectLogger

import scala.util.Random

/**
 * Metropolis-Hastings: accepts a proposed sample with probability
 * min(1, p(proposed) q(current | proposed) / (p(current) q(proposed | current))). The logger gets the decision and
 * the log value of the proposed sample.
 */
class MetropolisHastings[A](val generator: ProposalGenerator[A] with TransitionRatio[A],
                            val evaluator: DistributionEvaluator[A],
                            val logger: AcceptRejectLogger[A])(implicit rnd: Random) extends MarkovChain[A] {
  // the value of the current state, kept to save evaluating it again
  private var last: Option[(A, Double)] = None

  private def logValue(sample: A): Double = last match {
    case Some((s, v)) if s == sample => v
    case _ => evaluator.logValue(sample)
  }

  override def next(current: A): A = {
    val currentValue = logValue(current)
    val proposed = generator.propose(current)
    val proposedValue = evaluator.logValue(proposed)
    val logAlpha = proposedValue - currentValue + generator.logTransitionRatio(current, proposed)
    if (logAlpha >= 0 || rnd.nextDouble() < math.exp(logAlpha)) {
      logger.accept(proposed, proposedValue, generator, evaluator)
      last = Some((proposed, proposedValue))
      proposed
    } else {
      logger.reject(proposed, proposedValue, generator, evaluator)
      last = Some((current, currentValue))
      current
    }
  }
}

object MetropolisHastings {
  def apply[A](generator: ProposalGenerator[A] with TransitionRatio[A], evaluator: DistributionEvaluator[A], logger: AcceptRejectLogger[A])(implicit rnd: Random): MetropolisHastings[A] =
    new MetropolisHastings(generator, evaluator, logger)
}

/** Metropolis: Metropolis-Hastings with a symmetric proposal. */
object Metropolis {
  def apply[A](generator: ProposalGenerator[A] with SymmetricTransition[A], evaluator: DistributionEvaluator[A], logger: AcceptRejectLogger[A])(implicit rnd: Random): MetropolisHastings[A] =
    new MetropolisHastings[A](generator, evaluator, logger)
}
