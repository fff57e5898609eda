/*
 * JUnit test that seeds a target image, its landmarks and a mask-prior mesh at the paths the
 * occlusion-aware fitting program reads, then runs it and checks its output folder.
 */
package faces.apps

import scala.reflect.io.Path

import org.junit.Test

class AR_OcclusionTestTest {

  /** Occlusion-aware fits of every image of the folder (here one) into 2016_06_15_AR_Occlusions_Ex/<name>/. */
  @Test def fitsEveryImage(): Unit = {
    val db = "/home/user/work/chanvese/fitting_tests/fullDB/AR_maskEval/a1"
    val out = "/export/storage/user/sampling-experiments/2016_06_15_AR_Occlusions_Ex/a1"
    Fixtures.fitInputs(db + ".png", db + "_face0.tlms")
    Fixtures.msh("/home/user/work/chanvese/regionsForRansacPrior/gray/maskPrior_face12_nomouth.msh.gz")
    // Clearing the output folder first keeps files from an earlier run from passing the existence
    // checks.
    Path(out).deleteRecursively()
    AR_OcclusionTest.main(Array())
    Fixtures.assertFit(out, "best.rps", "neutral.png", "lee_normalized.png")
  }
}
