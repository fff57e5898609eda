/*
 * Places one MultiPIE expression image and its landmarks, clears the output folder so old results
 * cannot pass the check, runs the fitting program and asserts its files appear there.
 */
package faces.apps

import scala.reflect.io.Path

import org.junit.Test

class MultiPIE_ExTestTest {

  /** Fits every image of the folder (here one) into 2016_06_08_MultiPIE_EX/<name>/. */
  @Test def fitsEveryImage(): Unit = {
    val db = "/export/storage/user/facedb/multipiecropped/expressions/m1"
    val out = "/export/storage/user/sampling-experiments/2016_06_08_MultiPIE_EX/m1"
    Fixtures.fitInputs(db + ".png", db + "_face0.tlms")
    Path(out).deleteRecursively()
    MultiPIE_ExTest.main(Array())
    Fixtures.assertFit(out, "best.rps", "neutral.png")
  }
}
