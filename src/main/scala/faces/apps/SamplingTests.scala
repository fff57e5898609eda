/*
 * Draws samples from a normal target with mean 5 and standard deviation 2 via Metropolis-Hastings
 * with a Gaussian random-walk proposal, logging every accept or reject with its sample and value,
 * then prints the mean and standard deviation of the kept samples.
 */
package faces.apps

import scala.util.Random

import scalismo.sampling._
import scalismo.sampling.algorithms.{ Metropolis, MetropolisHastings }
import scalismo.sampling.loggers.AcceptRejectLogger

object SamplingTests extends App {

  implicit val rnd = new Random()

  /**
   * The step is symmetric, so forward and backward proposal probabilities cancel in the acceptance
   * ratio.
   */
  val generator = new ProposalGenerator[Double] with TransitionRatio[Double] with SymmetricTransition[Double] {
    val sdev = 1.0
    override def propose(current: Double): Double = {
      current + rnd.nextGaussian() * sdev
    }
  }

  val evaluator = new DistributionEvaluator[Double] with GradientEvaluator[Double]{

    // target: normal distribution with mean 5 and standard deviation 2

    val mean=5.0
    val sdev=2.0
    // Log of the normalising constant: -log 2 - 0.5 log(2π) ≈ -1.612.
    val norm = - math.log(sdev) - 0.5 * math.log(2*math.Pi)

    override def logValue(sample: Double): Double = {
      // Example: sample 7 gives -1.612 - 0.5·4/4 ≈ -2.112.
      norm - 0.5 * (sample-mean)*(sample-mean) / sdev/sdev
    }

    // derivative of the log density with respect to the sample
    override def gradient(sample: Double): Double = {
      -(sample-mean) / sdev / sdev
    }
  }

  val logger = new AcceptRejectLogger[Double] {
    override def accept(sample: Double, pValue: Double, generator: ProposalGenerator[Double], evaluator: DistributionEvaluator[Double]): Unit =
      println("A " + sample + " " + pValue)

    override def reject(sample: Double, pValue: Double, generator: ProposalGenerator[Double], evaluator: DistributionEvaluator[Double]): Unit =
      println("R " + sample + " " + pValue)
  }

  val metro = Metropolis(generator,evaluator,logger)
  val metroHastings = MetropolisHastings(generator, evaluator,logger)

  /**
   * The chain starts at 0; the first 100 states are dropped as burn-in and the next 1000 kept.
   */
  val samples = metroHastings.iterator(0).slice(100,1100).toIndexedSeq
  val mean = samples.sum / samples.size
  /**
   * Population variance computed as mean of squares minus squared mean.
   */
  val sdev = math.sqrt( samples.map( x => x*x ).sum / samples.size - mean*mean )
  println("mean="+mean+", sdev="+sdev)
}
