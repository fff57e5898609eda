// Stand-in for the outside scalismo library (not available here): the library's start-up call, written from its callers.
package object scalismo {
  /** Prepares the library. This stand-in is pure Scala with nothing native to load, so there is nothing to do. */
  def initialize(ignoreErrors: Boolean = false): Unit = ()
}
