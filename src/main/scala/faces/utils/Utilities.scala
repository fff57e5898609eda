package faces.utils

object Utilities {

  /** Runs `block`, prints how long it took after `label`, returns its value. */
  def time[A](label: String, block: => A): A = {
    val (result, seconds) = timed(false)(block)
    println(f"$label%s $seconds%.3f s")
    result
  }

  /** `time(label) { block }`: the same, block in a second argument list. */
  def time(label: String): Timer = new Timer(label)

  class Timer(label: String) {
    def apply[A](block: => A): A = time(label, block)
  }

  /** Runs `block` and returns its value and its duration in seconds, printing the duration if `verbose`. */
  def timed[A](verbose: Boolean)(block: => A): (A, Double) = {
    val start = System.nanoTime()
    val result = block
    val seconds = (System.nanoTime() - start) * 1e-9
    if (verbose) println(f"took $seconds%.3f s")
    (result, seconds)
  }

  /** n values evenly spaced from start to end, both included. */
  def linSpace(start: Double, end: Double, n: Int): IndexedSeq[Double] =
    if (n == 1) IndexedSeq(start) else (0 until n).map(i => start + (end - start) * i / (n - 1))

  /** n values from start to end, both included, spaced by a cosine ramp: slow at both ends, fast in the middle. */
  def cosSpace(start: Double, end: Double, n: Int): IndexedSeq[Double] =
    linSpace(0.0, 1.0, n).map(t => start + (end - start) * (1.0 - math.cos(math.Pi * t)) / 2.0)

  /** The first half of the cosine ramp stretched from start to end: slow start, fast end. */
  def cosSpaceFirstHalf(start: Double, end: Double, n: Int): IndexedSeq[Double] =
    linSpace(0.0, 1.0, n).map(t => start + (end - start) * (1.0 - math.cos(math.Pi / 2.0 * t)))

  /** The second half of the cosine ramp stretched from start to end: fast start, slow end. */
  def cosSpaceSecondHalf(start: Double, end: Double, n: Int): IndexedSeq[Double] =
    linSpace(0.0, 1.0, n).map(t => start + (end - start) * math.sin(math.Pi / 2.0 * t))
}
