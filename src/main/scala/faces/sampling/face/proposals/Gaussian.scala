package faces.sampling.face.proposals

import scala.util.Random

/**
 * Densities shared by the proposals. A proposal's log density is -∞ for a move it cannot make, so that in a
 * mixture only the components that can make a move count in its transition ratio.
 */
private[proposals] object Gaussian {
  /** log N(x; 0, sdev²) */
  def logDensity(x: Double, sdev: Double): Double = -0.5 * math.log(2 * math.Pi) - math.log(sdev) - x * x / (2 * sdev * sdev)

  /** `logp` where the move is possible, else -∞. */
  def where(possible: Boolean)(logp: => Double): Double = if (possible) logp else Double.NegativeInfinity

  /** A factor exp(N(0, sdev²)), for steps that scale a value. */
  def logNormalFactor(sdev: Double)(rnd: Random): Double = math.exp(rnd.nextGaussian() * sdev)

  /**
   * Log density of scaling an n-dimensional vector of norm `from` to norm `to` (to/from = exp(N(0, sdev²))), per
   * volume of the n-dimensional space: the step log(to/from) is Gaussian and the volume grows as norm^n, so the
   * transition ratio is n log(to/from).
   */
  def logScalingDensity(from: Double, to: Double, sdev: Double, n: Int): Double =
    logDensity(math.log(to / from), sdev) - n * math.log(math.abs(to))

  def norm(v: Seq[Double]): Double = math.sqrt(v.map(x => x * x).sum)

  /** Whether b is a positive multiple of a (up to rounding), both non-zero. */
  def onRay(a: Seq[Double], b: Seq[Double]): Boolean = {
    val (na, nb) = (norm(a), norm(b))
    na > 0 && nb > 0 && norm(a.zip(b).map { case (x, y) => x / na - y / nb }) < 1e-9
  }

  /** Density of scaling the vector `a` to `b`; a zero vector stays zero. */
  def logRayDensity(a: Seq[Double], b: Seq[Double], sdev: Double): Double =
    if (norm(a) == 0 || norm(b) == 0) where(a == b)(0.0)
    else where(onRay(a, b))(logScalingDensity(norm(a), norm(b), sdev, a.size))
}
