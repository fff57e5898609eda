/*
 * Tests the sampling proposals in two ways. The first checks that each transition density is
 * finite both ways for moves the proposal made and -∞ for moves it cannot make. The second checks
 * that Metropolis-Hastings chains built on asymmetric proposals reach known moments of their
 * targets. chain wraps a log density as an evaluator, runs silently, discards burn-in and keeps n
 * states. JUnit builds a fresh instance for each test method, so each test starts from seed 42.
 */
package faces.sampling.face

import faces.color.RGB
import faces.parameters.{MoMoInstance, Pose, RenderParameter, SphericalHarmonicsLight}
import faces.render.ColorTransformWithColorContrast
import faces.sampling.face.proposals.ParameterProposals.implicits._
import faces.sampling.face.proposals.SphericalHarmonicsLightProposals._
import faces.sampling.face.proposals._
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.Vector
import scalismo.sampling.algorithms.MetropolisHastings
import scalismo.sampling.loggers.AcceptRejectLogger
import scalismo.sampling.proposals.MixtureProposal
import scalismo.sampling.proposals.MixtureProposal.implicits._
import scalismo.sampling.{DistributionEvaluator, ProposalGenerator, TransitionRatio}

import scala.util.Random

class ProposalsTest {
  implicit val rnd: Random = new Random(42)

  /**
   * Accepts and rejects are ignored, so long chains produce no output.
   */
  private def silent[A] = new AcceptRejectLogger[A] {
    def accept(s: A, p: Double, g: ProposalGenerator[A], e: DistributionEvaluator[A]): Unit = ()
    def reject(s: A, p: Double, g: ProposalGenerator[A], e: DistributionEvaluator[A]): Unit = ()
  }

  private def chain[A](p: ProposalGenerator[A] with TransitionRatio[A], logDensity: A => Double, init: A, n: Int) =
    // drop(1000) discards the initial state and the burn-in before the kept states.
    MetropolisHastings(p, new DistributionEvaluator[A] { def logValue(a: A): Double = logDensity(a) }, silent[A]).iterator(init).drop(1000).take(n).toIndexedSeq

  /** Each proposal's density is finite for its own moves, in both directions, and -∞ for moves it cannot make. */
  @Test def densitiesCoverTheirMoves(): Unit = {
    // Twenty draws from the same start; a reverse density of -∞ would mean the chain could never
    // undo that move.
    def check[A](p: ProposalGenerator[A] with TransitionRatio[A], from: A): Unit = (1 to 20).foreach { _ =>
      val to = p.propose(from)
      assertFalse(s"$p", p.logTransitionProbability(from, to).isInfinite || p.logTransitionProbability(to, from).isInfinite)
    }
    val pose = Pose(1.2, Vector(1.0, 2.0, -900.0), 0.1, 0.2, 0.3)
    Seq(GaussianRotationProposal(Vector(1.0, 2.0, 0.5), 0.1, rnd), GaussianTranslationProposal(Vector(5.0, 3.0), rnd),
      GaussianDistanceProposal(50, symmetric = false, rnd, fixAspect = true), GaussianScalingProposal(0.1, rnd)).foreach(check(_, pose))
    val light = SphericalHarmonicsLight(IndexedSeq.fill(9)(Vector(rnd.nextDouble(), rnd.nextDouble(), rnd.nextDouble())))
    Seq(SHLightPerturbationProposal(0.01, withReflectance = true, rnd, fixAmbient = true), SHLightIntensityProposal(0.1, rnd),
      SHLightColorProposal(0.1, rnd), SHLightBandEnergyMixer(0.1, rnd), SHLightSpatialPerturbation(0.05, rnd)).foreach(check(_, light))
    check(GaussianColorProposal(RGB(0.01, 0.02, 0.03), 0.01, RGB(0.0001, 0.0001, 0.0001), rnd), ColorTransformWithColorContrast(RGB(1.0, 0.9, 1.1), 0.8, RGB(0.1, 0.0, 0.0)))
    val momo = MoMoInstance(IndexedSeq(0.5, -1.0), IndexedSeq(0.3), "")
    val params = RenderParameter.defaultSquare.copy(pose = pose, renderObject = momo)
    check(GaussianMoMoShapeCaricatureProposal(0.2).toParameterProposal, params)
    val yaw = GaussianRotationProposal(Vector(0.0, 1.0, 0.0), 0.1, rnd)
    // A rotation about y alone cannot change the pitch, so that move has density -∞.
    assertEquals(Double.NegativeInfinity, yaw.logTransitionProbability(pose, pose.copy(pitch = 0.5)), 0)
    // Lifted to full parameters, the same proposal also cannot change the colour coefficients.
    assertEquals(Double.NegativeInfinity, yaw.toParameterProposal.logTransitionProbability(params, params.copy(renderObject = momo.copy(color = IndexedSeq(1.0)))), 0)
  }

  /** Metropolis-Hastings with the asymmetric (scaling) proposals samples the target only with their transition ratios. */
  @Test def asymmetricProposalsSampleTheTarget(): Unit = {
    // pose scaling ~ N(1, 0.5²) on s > 0, mean 1.03; without the ratio log(s'/s) the chain would favour small s
    val s = chain[Pose](GaussianScalingProposal(0.5, rnd), p => if (p.scaling <= 0) Double.NegativeInfinity else -math.pow(p.scaling - 1, 2) / 0.5, Pose.neutral, 40000).map(_.scaling)
    assertEquals(1.03, s.sum / s.size, 0.04)
    // standard normal coefficients in 3D, mixed with caricature moves (ratio 3 log(r'/r)): E |c|² = 3
    val c = chain[MoMoInstance](MixtureProposal(GaussianMoMoShapeProposal(0.7) + GaussianMoMoShapeCaricatureProposal(0.5)),
      m => -m.shape.map(x => x * x).sum / 2, MoMoInstance(IndexedSeq(1.0, 0.0, 0.0), IndexedSeq.empty, ""), 40000).map(_.shape.map(x => x * x).sum)
    // A tolerance of 0.2 allows for correlation between the 40000 chain states.
    assertEquals(3.0, c.sum / c.size, 0.2)
  }
}
