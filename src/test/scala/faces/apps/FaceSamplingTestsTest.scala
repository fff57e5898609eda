package faces.apps

import java.io.File

import org.junit.Assert._
import org.junit.Test

class FaceSamplingTestsTest {

  /** Landmark pose fit, then image fit with the window: prints the model's landmarks, finds the target. */
  @Test def fitsTheTarget(): Unit = {
    val ws = "/home/someuser/work/fitter/results/ws_13-default/ws_13"
    Fixtures.fitInputs(ws + ".png", ws + "_face0.tlms", expression = false)
    val files = Seq("target.png", "random-sample.png", "mc-0.png")
    (files ++ Seq("fit-best.rps", "fitter-lminit.png")).foreach(new File("/tmp", _).delete())
    val out = Fixtures.output(FaceSamplingTests.main(Array()))
    assertTrue(out.contains("center.nose.tip"))
    Fixtures.assertFit("/tmp", "fit-best.rps", files: _*)
  }
}
