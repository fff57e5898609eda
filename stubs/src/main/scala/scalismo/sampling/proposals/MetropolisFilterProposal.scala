// Stand-in for the outside scalismo library (not available here): Metropolis filter proposal of scalismo.sampling, written from its callers.
package scalismo.sampling.proposals

import scalismo.sampling.{DistributionEvaluator, ProposalGenerator, TransitionRatio}

import scala.util.Random

/**
 * Filters the proposals of `generator` with a Metropolis-Hastings step against `evaluator`: a rejected candidate is
 * replaced by the current sample. Its transition ratio is evaluator(from) / evaluator(to), so a following
 * Metropolis-Hastings step with a target that contains `evaluator` cancels it.
 */
class MetropolisFilterProposal[A](val generator: ProposalGenerator[A] with TransitionRatio[A], val evaluator: DistributionEvaluator[A])(implicit rnd: Random)
  extends ProposalGenerator[A] with TransitionRatio[A] {

  private def logAcceptance(from: A, to: A): Double =
    math.min(0.0, evaluator.logValue(to) - evaluator.logValue(from) + generator.logTransitionRatio(from, to))

  override def propose(current: A): A = {
    val candidate = generator.propose(current)
    if (math.log(rnd.nextDouble()) < logAcceptance(current, candidate)) candidate else current
  }

  /** log q(to | from) for to != from */
  override def logTransitionProbability(from: A, to: A): Double =
    generator.logTransitionProbability(from, to) + logAcceptance(from, to)

  override def logTransitionRatio(from: A, to: A): Double = evaluator.logValue(from) - evaluator.logValue(to)
}

object MetropolisFilterProposal {
  def apply[A](generator: ProposalGenerator[A] with TransitionRatio[A], evaluator: DistributionEvaluator[A], rnd: Random): MetropolisFilterProposal[A] =
    new MetropolisFilterProposal(generator, evaluator)(rnd)
}
