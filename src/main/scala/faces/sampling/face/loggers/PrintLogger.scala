package faces.sampling.face.loggers

import java.io.PrintStream

import faces.parameters.RenderParameter
import scalismo.sampling.loggers.AcceptRejectLogger
import scalismo.sampling.{DistributionEvaluator, ProposalGenerator}

/**
 * Prints one line per Metropolis-Hastings decision: `prefix`, A or R and the proposed sample's log value;
 * the `verbose` form adds the step number and the acceptance rate so far.
 */
class PrintLogger[A] private (output: PrintStream, prefix: String, details: Boolean) extends AcceptRejectLogger[A] {
  private var steps = 0
  private var accepted = 0

  def verbose: PrintLogger[A] = new PrintLogger[A](output, prefix, true)

  private def log(tag: String, pValue: Double): Unit = synchronized {
    steps += 1
    if (tag == "A") accepted += 1
    if (details) output.println(f"$prefix$steps%d $tag $pValue%.4f (accepted ${100.0 * accepted / steps}%.1f%%)")
    else output.println(f"$prefix$tag $pValue%.4f")
  }

  override def accept(sample: A, pValue: Double, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit = log("A", pValue)

  override def reject(sample: A, pValue: Double, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit = log("R", pValue)
}

object PrintLogger {
  /** A logger of render parameters printing to `output`. */
  def apply(output: PrintStream, prefix: String): PrintLogger[RenderParameter] = new PrintLogger(output, prefix, false)

  /** A logger printing to the console. */
  def apply[A](): PrintLogger[A] = new PrintLogger[A](Console.out, "", false)
}
