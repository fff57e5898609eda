/*
 * Runs the light-optimizer and SH-solver programs with fixture inputs and checks what they print
 * and the PNGs they leave in /tmp. Fixtures.model places the model file before the first program
 * runs. Fixtures.output captures what each main call prints. The images are read only after main
 * has written them.
 */
package faces.apps

import java.io.File

import faces.color.RGBA
import faces.image.PixelImageIO
import org.junit.Assert._
import org.junit.Test

class LightOptimizerTestTest {
  /**
   * Loads a /tmp PNG as a flat pixel sequence; .get turns a missing or unreadable file into a test
   * failure.
   */
  def read(name: String) = PixelImageIO.read[RGBA](new File(s"/tmp/$name.png")).get.values.toIndexedSeq
  /**
   * Compares paired pixels by summed absolute RGB difference, threshold 0.03 per pixel; alpha
   * plays no part.
   */
  def close(a: Seq[RGBA], b: Seq[RGBA]) = a.zip(b).forall { case (p, q) => (p.toRGB - q.toRGB).map(math.abs).sum < 0.03 }

  /** The light estimated from the rendering renders it again; the colour transform's inverse undoes it. */
  @Test def estimatesTheLightOfTheTarget(): Unit = {
    Fixtures.model("/export/faces/model/model2012.2/statismo-0.9/model2012-face12-l6-rms.h5")
    val out = Fixtures.output(LightOptimizerTest.main(Array()))
    assertTrue(out, out.contains("SphericalHarmonicsLight("))
    val target = read("video_opt_target")
    // Requires over 100 covered pixels, so the closeness checks below compare actual rendered
    // content.
    assertTrue(target.count(_.a > 0) > 100)
    assertTrue(close(target, read("video_renderingEstimatedLight")))
    assertTrue(close(target, read("wihtTrfInv")))
    // The forward colour transform must visibly change the target, so the passing inverse check
    // above means something.
    assertFalse(close(target, read("wihtTrf")))
    assertTrue(read("video_pointSampling").exists(_ == RGBA(1.0, 0.0, 0.0)))
  }

  /** Noise-free SH-Lambert shading of 20 points: both solutions give back the light's 9 coefficients. */
  @Test def shSolverRecoversTheLight(): Unit = {
    val lines = Fixtures.output(SHSolverTest.main(Array())).split("\n")
    // Collects every decimal literal, with optional sign and exponent, from the first output line
    // starting with key; integers without a dot are not matched.
    def numbers(key: String) = "-?\\d+\\.\\d+(E-?\\d+)?".r.findAllIn(lines.find(_.startsWith(key)).get).map(_.toDouble).toSeq
    val light = numbers("envMap")
    // 27 = 9 SH coefficients times 3 colour channels.
    assertEquals(27, light.size)
    for (s <- Seq("solution:", "solutionCT:"); (a, b) <- light.zip(numbers(s))) assertEquals(s, a, b, 1e-6)
  }
}
