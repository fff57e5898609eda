/*
 * Seeds one target and its landmarks for a neutral model written at the given model path, runs the
 * fitting experiment and checks the fit under results/t1.
 */
package faces.apps

import scala.reflect.io.Path

import org.junit.Test

class FittingExperimentTest {

  /** Fits every target of the folder (here one) into results/<id>/. */
  @Test def fitsEveryTarget(): Unit = {
    val base = "/export/storage/user01/experiments/cgp-beispiele/"
    Fixtures.fitInputs(base + "targets/originals/t1.png", base + "targets/landmarks/t1_face0.tlms", expression = false,
      "/export/storage/user02/sampling-experiments/2016_04_04_constBG_manual_cleaned/fit/model2009-face12-rms.h5")
    // Deleting results first means the existence checks see only files from this run.
    Path(base + "results").deleteRecursively()
    FittingExperiment.main(Array())
    Fixtures.assertFit(base + "results/t1", "best.rps", "best.png")
  }
}
