/*
 * Proposals on morphable-model coefficient vectors, made generic over the instance type through a
 * getter and an updater. The Gaussian kind random-walks every coefficient, and the caricature kind
 * scales the whole vector by one log-normal factor. Both densities return -∞ unless `to` differs
 * from `from` only in that vector, which they test by rebuilding `from` with the vector of `to`.
 * The concrete classes bind both kinds to the shape, colour or expression of MoMoInstance, which
 * takes Random implicitly, or of MoMoExpressInstance, which takes it explicitly.
 */
package faces.sampling.face.proposals

import faces.parameters.{MoMoExpressInstance, MoMoInstance}
import scalismo.sampling.{ProposalGenerator, TransitionRatio}

import scala.util.Random

/**
 * Adds an independent Gaussian step of `sdev` to every coefficient of one coefficient vector of the instance. Its
 * density is taken as 0 on the null set of pure scalings of the vector, which are the caricature moves.
 */
abstract class GaussianCoefficientsProposal[A](sdev: Double, coefficients: A => IndexedSeq[Double], update: (A, IndexedSeq[Double]) => A)
                                              (implicit rnd: Random) extends ProposalGenerator[A] with TransitionRatio[A] {
  /**
   * Every coefficient gets its own draw; the vector's length is kept.
   */
  override def propose(current: A): A = update(current, coefficients(current).map(_ + rnd.nextGaussian() * sdev))

  override def logTransitionProbability(from: A, to: A): Double = {
    val (a, b) = (coefficients(from), coefficients(to))
    // A move that is a pure positive rescaling of a non-zero vector gets -∞, so a = (1, 2), b =
    // (2, 4) is left to the caricature proposal. An equal vector (a == b) is still allowed.
    // Otherwise the density is the sum of per-coefficient Gaussian log densities of the steps.
    Gaussian.where(update(from, b) == to && (a == b || !Gaussian.onRay(a, b)))(a.zip(b).map { case (x, y) => Gaussian.logDensity(y - x, sdev) }.sum)
  }
}

/**
 * Scales one coefficient vector by a log-normal factor exp(N(0, sdev²)): the face moves towards the mean or away
 * from it (caricature). A zero vector stays zero.
 */
abstract class CaricatureCoefficientsProposal[A](sdev: Double, coefficients: A => IndexedSeq[Double], update: (A, IndexedSeq[Double]) => A)
                                                (implicit rnd: Random) extends ProposalGenerator[A] with TransitionRatio[A] {
  override def propose(current: A): A = {
    // The factor is always positive, so the direction and signs are kept. exp(0.1) ≈ 1.105 scales
    // (1, 2) to about (1.105, 2.21).
    val f = Gaussian.logNormalFactor(sdev)(rnd)
    update(current, coefficients(current).map(_ * f))
  }

  override def logTransitionProbability(from: A, to: A): Double =
    // logRayDensity returns -∞ unless the new vector is a positive multiple of the old one, and a
    // zero vector must stay equal. The vector's length serves as the dimension in the volume term.
    Gaussian.where(update(from, coefficients(to)) == to)(Gaussian.logRayDensity(coefficients(from), coefficients(to), sdev))
}

case class GaussianMoMoShapeProposal(sdev: Double)(implicit rnd: Random)
  extends GaussianCoefficientsProposal[MoMoInstance](sdev, _.shape, (m, c) => m.copy(shape = c))

case class GaussianMoMoShapeCaricatureProposal(sdev: Double)(implicit rnd: Random)
  extends CaricatureCoefficientsProposal[MoMoInstance](sdev, _.shape, (m, c) => m.copy(shape = c))

case class GaussianMoMoColorProposal(sdev: Double)(implicit rnd: Random)
  extends GaussianCoefficientsProposal[MoMoInstance](sdev, _.color, (m, c) => m.copy(color = c))

case class GaussianMoMoColorCaricatureProposal(sdev: Double)(implicit rnd: Random)
  extends CaricatureCoefficientsProposal[MoMoInstance](sdev, _.color, (m, c) => m.copy(color = c))

/**
 * Random is passed explicitly here and forwarded to the implicit parameter list of the base class.
 */
case class GaussianMoMoExpressShapeProposal(sdev: Double, rnd: Random)
  extends GaussianCoefficientsProposal[MoMoExpressInstance](sdev, _.shape, (m, c) => m.copy(shape = c))(rnd)

case class GaussianMoMoExpressShapeCaricatureProposal(sdev: Double, rnd: Random)
  extends CaricatureCoefficientsProposal[MoMoExpressInstance](sdev, _.shape, (m, c) => m.copy(shape = c))(rnd)

case class GaussianMoMoExpressExpressionProposal(sdev: Double, rnd: Random)
  extends GaussianCoefficientsProposal[MoMoExpressInstance](sdev, _.expression, (m, c) => m.copy(expression = c))(rnd)

case class GaussianMoMoExpressExpressionCaricatureProposal(sdev: Double, rnd: Random)
  extends CaricatureCoefficientsProposal[MoMoExpressInstance](sdev, _.expression, (m, c) => m.copy(expression = c))(rnd)

case class GaussianMoMoExpressColorProposal(sdev: Double, rnd: Random)
  extends GaussianCoefficientsProposal[MoMoExpressInstance](sdev, _.color, (m, c) => m.copy(color = c))(rnd)

case class GaussianMoMoExpressColorCaricatureProposal(sdev: Double, rnd: Random)
  extends CaricatureCoefficientsProposal[MoMoExpressInstance](sdev, _.color, (m, c) => m.copy(color = c))(rnd)
