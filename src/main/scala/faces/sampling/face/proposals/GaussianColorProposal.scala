/*
 * Random-walk proposal on a colour transform. `propose` adds independent zero-mean Gaussian noise
 * to the gain per channel, to the contrast, and to the offset per channel.
 * `logTransitionProbability` sums the Gaussian log densities of the differences between `to` and
 * `from` under the same deviations, so the forward and reverse densities are equal.
 */
package faces.sampling.face.proposals

import faces.color.RGB
import faces.render.ColorTransformWithColorContrast
import scalismo.sampling.{ProposalGenerator, TransitionRatio}

import scala.util.Random

/**
 * Gaussian steps on the colour transform: the gain per channel with `stddevRGB`, the contrast with
 * `stddevUniform` and the offset per channel with variance `variancePrior`.
 */
case class GaussianColorProposal(stddevRGB: RGB, stddevUniform: Double, variancePrior: RGB, rnd: Random)
  extends ProposalGenerator[ColorTransformWithColorContrast] with TransitionRatio[ColorTransformWithColorContrast] {
  /**
   * `variancePrior` holds variances, so its per-channel square root is the deviation used for
   * offset steps; a variance of 0.04 gives a deviation of 0.2.
   */
  private val offsetSdev = variancePrior.map(math.sqrt)

  private def step(sdev: RGB) = RGB(rnd.nextGaussian() * sdev.r, rnd.nextGaussian() * sdev.g, rnd.nextGaussian() * sdev.b)

  private def logDensity(d: RGB, sdev: RGB) =
    Gaussian.logDensity(d.r, sdev.r) + Gaussian.logDensity(d.g, sdev.g) + Gaussian.logDensity(d.b, sdev.b)

  override def propose(current: ColorTransformWithColorContrast): ColorTransformWithColorContrast = current.copy(
    gain = current.gain + step(stddevRGB),
    contrast = current.contrast + rnd.nextGaussian() * stddevUniform,
    offset = current.offset + step(offsetSdev))

  override def logTransitionProbability(from: ColorTransformWithColorContrast, to: ColorTransformWithColorContrast): Double =
    // Each density term is symmetric in the sign of its difference, so swapping `from` and `to`
    // gives the same value.
    logDensity(to.gain - from.gain, stddevRGB) + Gaussian.logDensity(to.contrast - from.contrast, stddevUniform) +
      logDensity(to.offset - from.offset, offsetSdev)
}
