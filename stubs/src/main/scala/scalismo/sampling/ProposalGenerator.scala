// Stand-in for the outside scalismo library (not available here): proposal traits of scalismo.sampling, written from its callers.
package scalismo.sampling

/** Draws a new sample from the current one. */
trait ProposalGenerator[A] {
  def propose(current: A): A
}

/** Proposal density, as needed by Metropolis-Hastings. */
trait TransitionRatio[A] {
  /** log q(to | from) */
  def logTransitionProbability(from: A, to: A): Double

  /** log q(from | to) - log q(to | from): the proposal term of the Metropolis-Hastings acceptance. */
  def logTransitionRatio(from: A, to: A): Double = logTransitionProbability(to, from) - logTransitionProbability(from, to)
}

/**
 * A proposal with q(to | from) = q(from | to): its transition ratio is 0. Its density is taken as the constant
 * log q = 0 unless a subclass gives the real one; only mixtures with asymmetric proposals need it.
 */
trait SymmetricTransition[A] extends TransitionRatio[A] {
  override def logTransitionProbability(from: A, to: A): Double = 0.0
  override def logTransitionRatio(from: A, to: A): Double = 0.0
}
