package faces.sampling.face.evaluators

import faces.color.{RGB, RGBA}
import faces.image.PixelImage
import scalismo.sampling.DistributionEvaluator

/**
 * Colour histogram over the RGB unit cube with `binCount` bins per channel: a piecewise constant density.
 * `frequencies` holds the share of each bin (they sum to 1), indexed (r * binCount + g) * binCount + b.
 */
class HistogramRGB(val binCount: Int, frequencies: IndexedSeq[Double]) extends DistributionEvaluator[RGB] {

  private def channelBin(v: Double): Int = math.min(binCount - 1, math.max(0, (v * binCount).toInt))

  private def bin(c: RGB): Int = (channelBin(c.r) * binCount + channelBin(c.g)) * binCount + channelBin(c.b)

  /** Share of the histogram's mass in the bin of `c`. */
  def frequency(c: RGB): Double = frequencies(bin(c))

  private val logDensities = frequencies.map(f => math.log(f * binCount * binCount * binCount)).toArray

  /** Log density at `c`: the bin's share divided by the bin volume 1/binCount³, so it integrates to 1 over the cube. */
  def distribution(c: RGB): Double = logDensities(bin(c))

  override def logValue(sample: RGB): Double = distribution(sample)

  /** One line per non-empty bin: its index per channel and its share. */
  def hist2String: String = {
    val lines = for {
      r <- 0 until binCount; g <- 0 until binCount; b <- 0 until binCount
      f = frequencies((r * binCount + g) * binCount + b) if f > 0
    } yield f"($r, $g, $b): $f%.6f"
    s"HistogramRGB $binCount^3 bins\n" + lines.mkString("\n")
  }
}

object HistogramRGB {
  /** Histogram of the image's colours, each pixel counted with its alpha, so transparent pixels do not count. */
  def fromImageRGBA(image: PixelImage[RGBA], binCount: Int): HistogramRGB = {
    val counts = new Array[Double](binCount * binCount * binCount)
    val empty = new HistogramRGB(binCount, counts)
    for (x <- 0 until image.width; y <- 0 until image.height) {
      val c = image(x, y)
      counts(empty.bin(c.toRGB)) += c.a
    }
    val total = counts.sum
    new HistogramRGB(binCount, counts.map(_ / total).toIndexedSeq)
  }
}
