/*
 * Lifts a proposal on one part of the render parameters to a proposal on the whole. A
 * ParameterPart is a getter and setter pair, and implicit instances cover the whole, the pose, the
 * light, the colour transform and both model instance types. PartProposal proposes on the part and
 * writes it back. Its density is the part proposal's density when only that part differs, else -∞.
 * `toParameterProposal` finds the part from the implicit scope by the proposal's type.
 */
package faces.sampling.face.proposals

import faces.parameters._
import faces.render.ColorTransformWithColorContrast
import scalismo.sampling.{ProposalGenerator, TransitionRatio}

/** Lifts proposals on one part of the render parameters (pose, light, ...) to proposals on the whole. */
object ParameterProposals {

  /** Where a part of type A sits in the render parameters. */
  trait ParameterPart[A] {
    def get(parameters: RenderParameter): A
    /**
     * PartProposal relies on get(set(p, a)) == a and on set leaving every other field unchanged.
     */
    def set(parameters: RenderParameter, part: A): RenderParameter
  }

  object ParameterPart {
    private def part[A](g: RenderParameter => A)(s: (RenderParameter, A) => RenderParameter): ParameterPart[A] = new ParameterPart[A] {
      override def get(parameters: RenderParameter): A = g(parameters)
      override def set(parameters: RenderParameter, value: A): RenderParameter = s(parameters, value)
    }

    implicit val whole: ParameterPart[RenderParameter] = part(identity)((_, p) => p)
    implicit val pose: ParameterPart[Pose] = part(_.pose)((p, v) => p.copy(pose = v))
    implicit val light: ParameterPart[SphericalHarmonicsLight] = part(_.environmentMap)((p, v) => p.copy(environmentMap = v))
    implicit val colorTransform: ParameterPart[ColorTransformWithColorContrast] = part(_.colorTransform)((p, v) => p.copy(colorTransform = v))
    /**
     * Only the getter checks the render object's type and throws for any other type; the setter
     * replaces whatever object is there.
     */
    implicit val momo: ParameterPart[MoMoInstance] = part(_.renderObject match {
      case m: MoMoInstance => m
      case o => throw new IllegalArgumentException(s"a MoMoInstance proposal needs a MoMoInstance, got $o")
    })((p, v) => p.copy(renderObject = v))
    implicit val momoExpress: ParameterPart[MoMoExpressInstance] = part(_.renderObject match {
      case m: MoMoExpressInstance => m
      case o => throw new IllegalArgumentException(s"a MoMoExpressInstance proposal needs a MoMoExpressInstance, got $o")
    })((p, v) => p.copy(renderObject = v))
  }

  /** Proposes on the part only; its density is the part's, -∞ if other parameters differ. */
  class PartProposal[A](proposal: ProposalGenerator[A] with TransitionRatio[A])(implicit part: ParameterPart[A])
    extends ProposalGenerator[RenderParameter] with TransitionRatio[RenderParameter] {
    override def propose(current: RenderParameter): RenderParameter = part.set(current, proposal.propose(part.get(current)))

    override def logTransitionProbability(from: RenderParameter, to: RenderParameter): Double =
      // Writing the part of `to` into `from` and comparing the result with `to` catches any change
      // outside the part. For example, a pose proposal that sees a changed light gets -∞.
      Gaussian.where(part.set(from, part.get(to)) == to)(proposal.logTransitionProbability(part.get(from), part.get(to)))

    override def toString: String = proposal.toString
  }

  object implicits {
    implicit class ToParameterProposal[A](proposal: ProposalGenerator[A] with TransitionRatio[A]) {
      /**
       * The part is resolved from the ParameterPart companion's implicits by A, so a proposal on
       * Pose gets `pose`. If A has no part, the call does not compile.
       */
      def toParameterProposal(implicit part: ParameterPart[A]): ProposalGenerator[RenderParameter] with TransitionRatio[RenderParameter] =
        new PartProposal(proposal)
    }
  }
}
