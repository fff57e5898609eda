// Stand-in for the outside scalismo library (not available here): mixture proposal of scalismo.sampling, written from its callers.
package scalismo.sampling.proposals

import scalismo.sampling.{ProposalGenerator, TransitionRatio}

import scala.util.Random

/** Draws component i with probability weights(i) (normalised) and proposes with it. */
class MixtureProposal[A](components: IndexedSeq[(Double, ProposalGenerator[A] with TransitionRatio[A])])(implicit rnd: Random)
  extends ProposalGenerator[A] with TransitionRatio[A] {
  require(components.nonEmpty && components.forall(_._1 >= 0) && components.map(_._1).sum > 0, "mixture needs non-negative weights with a positive sum")

  private val weights = components.map(_._1 / components.map(_._1).sum)
  private val generators = components.map(_._2)
  private val cumulative = weights.scanLeft(0.0)(_ + _).tail

  override def propose(current: A): A = {
    val u = rnd.nextDouble()
    val i = cumulative.indexWhere(u < _)
    generators(if (i < 0) generators.size - 1 else i).propose(current)
  }

  /** log of the sum of w_i q_i(to | from) */
  override def logTransitionProbability(from: A, to: A): Double = {
    val terms = weights.zip(generators).collect { case (w, g) if w > 0 => math.log(w) + g.logTransitionProbability(from, to) }
    val max = terms.max
    if (max.isInfinite) max else max + math.log(terms.map(t => math.exp(t - max)).sum)
  }
}

object MixtureProposal {
  type Component[A] = ProposalGenerator[A] with TransitionRatio[A]

  /** Weighted components gathered with `*:` and `+`; an unweighted component has weight 1. */
  class MixtureBuilder[A](val components: IndexedSeq[(Double, Component[A])]) {
    def +(other: MixtureBuilder[A]): MixtureBuilder[A] = new MixtureBuilder(components ++ other.components)

    def +(other: Component[A]): MixtureBuilder[A] = new MixtureBuilder(components :+ ((1.0, other)))
  }

  def apply[A](builder: MixtureBuilder[A])(implicit rnd: Random): MixtureProposal[A] = new MixtureProposal(builder.components)

  object implicits {
    implicit class MixtureComponentSyntax[A](proposal: Component[A]) {
      /** `w *: proposal`, the proposal with weight w */
      def *:(weight: Double): MixtureBuilder[A] = new MixtureBuilder(IndexedSeq((weight, proposal)))

      def +(other: Component[A]): MixtureBuilder[A] = new MixtureBuilder(IndexedSeq((1.0, proposal), (1.0, other)))

      def +(other: MixtureBuilder[A]): MixtureBuilder[A] = new MixtureBuilder((1.0, proposal) +: other.components)
    }
  }
}
