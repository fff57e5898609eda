// Stand-in for the outside scalismo library (not available here): accept/reject loggers of scalismo.sampling, written from its callers.
package scalismo.sampling.loggers

import scalismo.sampling.{DistributionEvaluator, ProposalGenerator}

/** Told of every Metropolis-Hastings decision; `pValue` is the log value of the proposed sample. */
trait AcceptRejectLogger[A] {
  def accept(sample: A, pValue: Double, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit

  def reject(sample: A, pValue: Double, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit
}

/** Passes every decision to all its loggers, in order. */
class AcceptRejectLoggerContainer[A](val loggers: Seq[AcceptRejectLogger[A]]) extends AcceptRejectLogger[A] {
  override def accept(sample: A, pValue: Double, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit =
    loggers.foreach(_.accept(sample, pValue, generator, evaluator))

  override def reject(sample: A, pValue: Double, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit =
    loggers.foreach(_.reject(sample, pValue, generator, evaluator))
}

object AcceptRejectLoggerContainer {
  def apply[A](loggers: Seq[AcceptRejectLogger[A]]): AcceptRejectLoggerContainer[A] = new AcceptRejectLoggerContainer(loggers)

  object implicits {
    implicit class AcceptRejectLoggerAppend[A](logger: AcceptRejectLogger[A]) {
      def :+(other: AcceptRejectLogger[A]): AcceptRejectLoggerContainer[A] = logger match {
        case c: AcceptRejectLoggerContainer[A] => AcceptRejectLoggerContainer(c.loggers :+ other)
        case _ => AcceptRejectLoggerContainer(Seq(logger, other))
      }
    }
  }
}
