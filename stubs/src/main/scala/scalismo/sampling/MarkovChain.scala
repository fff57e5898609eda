// Stand-in for the outside scalismo library (not available here): Markov chain of scalismo.sampling, written from its callers.
package scalismo.sampling

import scalismo.sampling.loggers.ChainStateLogger

/** A Markov chain given by its transition step. */
trait MarkovChain[A] {
  def next(current: A): A

  /** The chain started at `init`: `init` first, then one state per step. */
  def iterator(init: A): Iterator[A] = Iterator.iterate(init)(next)

  /** This chain with every new state passed to `logger`. */
  def loggedWith(logger: ChainStateLogger[A]): MarkovChain[A] = {
    val chain = this
    new MarkovChain[A] {
      override def next(current: A): A = {
        val state = chain.next(current)
        logger.logState(state)
        state
      }
    }
  }
}
