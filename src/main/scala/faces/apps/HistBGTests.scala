/*
 * Builds colour histograms with HistogramRGB from test images and prints them, then checks how the
 * histogram's distribution behaves over the unit RGB cube. It compares that against a Gaussian
 * pixel evaluator and a hand-written Gaussian formula. Last, it writes an image of a portrait's
 * pixels scored by the portrait's own histogram. Everything runs top to bottom in the App body,
 * after scalismo.initialize().
 */
package faces.apps

import faces.utils.Utilities
import java.io.File

import faces.color.{RGB, RGBA}
import faces.image.PixelImageConversion.{BufferedImageConverterRGB, BufferedImageConverterRGBA}
import faces.image.PixelImageIO
import faces.sampling.face.evaluators.HistogramRGB
import faces.sampling.face.evaluators.PixelEvaluators.IsotropicGaussianPixelEvaluator

import scala.util.Random

/** tests for background model via histograms */
object HistBGTests extends App {
  scalismo.initialize()

  def printHistogramForImage(fileName: String, bins: Int): Unit = {
    // The .get on the read result throws if the file cannot be read, which stops the whole script.
    val target = PixelImageIO.read[RGBA](new File(fileName)).get
    val hist = HistogramRGB.fromImageRGBA(target, bins)
    println(hist.hist2String)
  }

  // Uses the same image with 4, 2 and 1 bins so the printed histograms can be compared as the bin
  // count shrinks.
  printHistogramForImage("/home/user/playground/histBGTests/checkerBoard.png", 4)
  printHistogramForImage("/home/user/playground/histBGTests/checkerBoard.png", 2)
  printHistogramForImage("/home/user/playground/histBGTests/checkerBoard.png", 1)
  printHistogramForImage("/home/user/playground/histBGTests/checkerBoardTransparent.png", 4)
  printHistogramForImage("/home/user/playground/histBGTests/alpha.png", 4)

  printHistogramForImage("/home/user/playground/histBGTests/gray.png", 4)
  printHistogramForImage("/home/user/playground/histBGTests/r.png", 4)
  printHistogramForImage("/home/user/playground/histBGTests/g.png", 4)
  printHistogramForImage("/home/user/playground/histBGTests/b.png", 4)

  printHistogramForImage("/home/user/playground/histBGTests/r.png", 2)
  printHistogramForImage("/home/user/playground/histBGTests/g.png", 2)
  printHistogramForImage("/home/user/playground/histBGTests/b.png", 2)

  // histogram to distribution
  val target = PixelImageIO.read[RGBA](new File("/home/user/playground/histBGTests/gray.png")).get
  val hist = HistogramRGB.fromImageRGBA(target, 4)
  println(hist.hist2String)
  println(hist.distribution(RGB(1.0, 1.0, 1.0)))
  println(hist.frequency(RGB(1.0, 1.0, 1.0)))

  /** generates a random color in [0,1]³ */
  def randRGB: RGB = RGB(rnd.nextDouble,rnd.nextDouble,rnd.nextDouble)
  /**
   * randRGB reads rnd, so rnd must be initialised before the first call to randRGB, which comes
   * later in the body.
   */
  val rnd = new Random
  /** numerically integrates exp(f) over the unit color cube by random sampling */
  def numInt(f: RGB => Double, samples: Int = 10000): Double = (for(i <- 0 until samples) yield math.exp(f(randRGB))).sum/samples

  /** sums f over random colors, used for timing */
  def speedTest(f: RGB => Double, samples: Int = 1048576000): Double = {
    var q = 0.0
    var a = 0

    // The plain while loop adds f of one random colour per step into q, so the timed run is mostly
    // the calls to f.
    while(a < samples) {
      q += f(randRGB)
      a += 1
    }

    q
  }
  println("should be 1")

  Utilities.time("histEval") {
    println(speedTest(hist.distribution))
  }

  val fitsamples = {}

  // The unit cube has volume 1, so the mean of exp(f) over uniform samples estimates the integral
  // of exp(f) over the cube.
  println(numInt(hist.distribution))

  // compare with normal distribution
  println(numInt(new IsotropicGaussianPixelEvaluator(0.1).toDistributionEvaluator(RGB(0.5)).logValue))
  // The log density of a normal with mean 0.5 and sigma 0.1 (0.01 is sigma squared) depends only
  // on c.r. Because g and b add nothing to the integral, the estimate is about 1.
  println(numInt(c => -0.5*Math.log(2*Math.PI) - Math.log(0.1) - 0.5*Math.pow(c.r-0.5,2)/0.01))

  //// compute color histogram of the sample image
  val sandro = PixelImageIO.read[RGBA](new File("/home/user/playground/histBGTests/portrait.png")).get
  val sandroHist = HistogramRGB.fromImageRGBA(sandro, 25)

  val sandroHistValues = sandro.map(p => sandroHist.distribution(p.toRGB))
  val sandroMin = sandroHistValues.values.min
  val sandroMax = sandroHistValues.values.max
  /**
   * Min-max scaling maps scores into [0,1]; if every pixel gets the same score, this divides 0 by
   * 0.
   */
  val sandroHistNormalized = sandroHistValues.map(p => (p - sandroMin) / (sandroMax - sandroMin))
  PixelImageIO.write(sandroHistNormalized.map(p => RGB(p)), new File("/home/user/playground/histBGTests/portraitHistValues.png"))
}
