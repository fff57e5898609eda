// Stand-in for the outside scalismo library (not available here): chain-state loggers of scalismo.sampling, written from its callers.
package scalismo.sampling.loggers

/** Told of every state of a Markov chain. */
trait ChainStateLogger[A] {
  def logState(sample: A): Unit

  /** Logs only every `n`-th state (the n-th, 2n-th, ...). */
  def subSampled(n: Int): ChainStateLogger[A] = {
    val logger = this
    new ChainStateLogger[A] {
      private var count = 0
      override def logState(sample: A): Unit = {
        count += 1
        if (count % n == 0) logger.logState(sample)
      }
    }
  }
}

/** Passes every state to all its loggers, in order. */
class ChainStateLoggerContainer[A](val loggers: Seq[ChainStateLogger[A]]) extends ChainStateLogger[A] {
  override def logState(sample: A): Unit = loggers.foreach(_.logState(sample))
}

object ChainStateLoggerContainer {
  def apply[A](loggers: Seq[ChainStateLogger[A]]): ChainStateLoggerContainer[A] = new ChainStateLoggerContainer(loggers)

  /** Loggers collected with `:+`, made into one logger by `buildContainer`. */
  class ChainStateLoggerList[A](val loggers: Seq[ChainStateLogger[A]]) {
    def :+(other: ChainStateLogger[A]): ChainStateLoggerList[A] = new ChainStateLoggerList(loggers :+ other)
  }

  object implicits {
    implicit class ChainStateLoggerAppend[A](logger: ChainStateLogger[A]) {
      def :+(other: ChainStateLogger[A]): ChainStateLoggerList[A] = new ChainStateLoggerList(Seq(logger, other))
    }

    implicit def buildContainer[A](list: ChainStateLoggerList[A]): ChainStateLoggerContainer[A] = ChainStateLoggerContainer(list.loggers)
  }
}
