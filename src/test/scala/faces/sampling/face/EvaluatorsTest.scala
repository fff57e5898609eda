/*
 * Checks the face evaluators against closed-form log densities. These are the Gaussian pixel and
 * point likelihoods, the shape and expression priors, an alpha-weighted RGB histogram as a
 * normalised density, the image evaluator that splits covered and uncovered pixels, and a landmark
 * map.
 */
package faces.sampling.face

import faces.color.{RGB, RGBA}
import faces.image.PixelImage
import faces.parameters.{MoMoExpressInstance, RenderParameter}
import faces.sampling.face.evaluators.PixelEvaluators.IsotropicGaussianPixelEvaluator
import faces.sampling.face.evaluators.PointEvaluators.IsotropicGaussianPointEvaluator
import faces.sampling.face.evaluators.PriorEvaluators._
import faces.sampling.face.evaluators._
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.{Point, _2D}

class EvaluatorsTest {
  private val log2Pi = math.log(2 * math.Pi)

  @Test def gaussianEvaluatorsAndPriors(): Unit = {
    val pix = IsotropicGaussianPixelEvaluator(0.1)
    // Three channels with sigma 0.1: differences 0.1, 0.2 and 0 give a squared sum of 0.05,
    // divided by the variance 0.01.
    assertEquals(-1.5 * log2Pi - 3 * math.log(0.1) - 0.5 * (0.01 + 0.04) / 0.01, pix.toDistributionEvaluator(RGB(0.5)).logValue(RGB(0.6, 0.7, 0.5)), 1e-9)
    val point = IsotropicGaussianPointEvaluator[_2D](2.0)
    // In 2D with sigma 2, the offset (3, 4) has squared length 25, divided by 2 * 4 = 8.
    assertEquals(-log2Pi - 2 * math.log(2.0) - 25.0 / 8, point.logValue(Point(1.0, 1.0), Point(4.0, 5.0)), 1e-9)
    val p = RenderParameter.defaultSquare.copy(renderObject = MoMoExpressInstance(IndexedSeq(1.0, -1.0), IndexedSeq(0.0), IndexedSeq(2.0), ""))
    def normal(x: Double, m: Double, s: Double) = -0.5 * log2Pi - math.log(s) - (x - m) * (x - m) / (2 * s * s)
    // The shape prior sums one normal term with mean 0.5 and sd 2 for each shape coefficient, 1
    // and -1. The colour coefficient adds nothing.
    assertEquals(normal(1.0, 0.5, 2) + normal(-1.0, 0.5, 2), GaussianShapePrior(0.5, 2).logValue(p), 1e-9)
    assertEquals(normal(2.0, 0, 1), GaussianExpressionPrior(0, 1).logValue(p), 1e-9)
  }

  /** Alpha-weighted colour histogram: shares, a log density that integrates to one over the RGB cube. */
  @Test def histogramIsANormalisedDensity(): Unit = {
    val colors = IndexedSeq(RGBA(0.1, 0.1, 0.1, 1.0), RGBA(0.1, 0.2, 0.1, 1.0), RGBA(0.9, 0.5, 0.3, 1.0), RGBA(0.9, 0.9, 0.9, 0.0))
    // Four bins per channel, each 0.25 wide; the last pixel has alpha 0, so only three pixels
    // carry weight.
    val hist = HistogramRGB.fromImageRGBA(PixelImage(2, 2, (x: Int, y: Int) => colors(x + 2 * y)), 4)
    // Colour (0, 0, 0.2) lies in the first bin of every channel, where two of the three weighted
    // pixels fall, giving a share of 2/3.
    assertEquals(2.0 / 3, hist.frequency(RGB(0.0, 0.0, 0.2)), 1e-12)
    // Only the zero-alpha pixel lies in that bin, so its share is 0.
    assertEquals(0.0, hist.frequency(RGB(0.9)), 0)
    val n = 20
    val grid = for (r <- 0 until n; g <- 0 until n; b <- 0 until n) yield RGB((r + 0.5) / n, (g + 0.5) / n, (b + 0.5) / n)
    // A midpoint sum over a 20³ grid, divided by the cell count, approximates the integral over
    // the unit cube.
    assertEquals(1.0, grid.map(c => math.exp(hist.distribution(c))).sum / (n * n * n), 1e-9)
  }

  /** Covered pixels score the target against the rendering, uncovered ones the background model alone. */
  @Test def imageAndLandmarkMapEvaluators(): Unit = {
    val fg = IsotropicGaussianPixelEvaluator(0.1)
    val bg = HistogramRGB.fromImageRGBA(PixelImage(1, 1, (_: Int, _: Int) => RGBA(0.5, 0.5, 0.5, 1.0)), 2)
    val target = PixelImage(2, 1, (x: Int, _: Int) => RGBA(0.5, 0.5, 0.5, 1.0))
    val sample = PixelImage(2, 1, (x: Int, _: Int) => if (x == 0) RGBA(0.6, 0.5, 0.5, 1.0) else RGBA.BlackTransparent)
    // Pixel 0 is covered and scored by the Gaussian. Pixel 1 is transparent and scored by the
    // histogram alone: with 2 bins per channel, a bin has volume 1/8, and all the mass in one bin
    // gives density 8.
    assertEquals(fg.logValue(RGB(0.6, 0.5, 0.5), RGB(0.5)) + math.log(8), IndependentPixelEvaluator(fg, bg).logValue(target, sample), 1e-9)
    val map = PixelImage(20, 20, (x: Int, y: Int) => if (x == 10 && y == 10) 0.0 else -10.0)
    val lm = new LandmarksMapEvaluator(2.0, map)
    assertEquals(0.0, lm.logValue(Point(10.0, 10.0)), 1e-12)
    // The expected value is the peak's 0 minus 3² / (2 * 2²) = 9/8, not the map's -10 at that
    // pixel.
    assertEquals(-9.0 / 8, lm.logValue(Point(10.0, 13.0)), 1e-12)
    // A point outside the 20 x 20 map is expected to get -10, the map's floor value.
    assertEquals(-10.0, lm.logValue(Point(40.0, 40.0)), 1e-12)
  }
}
