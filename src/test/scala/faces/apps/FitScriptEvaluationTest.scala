package faces.apps

import faces.parameters.MoMoInstance
import org.junit.Assert._
import org.junit.Test

class FitScriptEvaluationTest {

  /** Fits that differ from the reference by 0.2 in one of two shape coefficients for pose 080 only. */
  @Test def printsErrorsAndIdentityMeasure(): Unit = {
    val p = Fixtures.parameters(expression = false)
    val moved = p.copy(renderObject = MoMoInstance(IndexedSeq(0.7, -0.5), IndexedSeq(0.5), "model.h5"))
    val versions = "baseline-88bf815" +: Seq("8797924", "c1cbadf", "1b23bad", "073eca3", "1784abf", "e053272", "0d8a016", "bbc00d1", "6e44eaa", "c361a8b").map("totalPose-" + _)
    for (i <- 1 to 5; pose <- Seq("051", "080"); id = s"00${i}_01_01_${pose}_16") {
      Fixtures.rps(s"/export/fileserver/user2/sampling-experiments/2016_04_04_constBG_manual_cleaned/results/$id/best.rps", p)
      for (v <- versions) Fixtures.rps(s"/export/fileserver/user1/experiments/fitscript-scala-test/$v/$id/fit-best.rps", if (pose == "080") moved else p)
    }
    val out = Fixtures.output(FitScriptEvaluation.main(Array()))
    def values(key: String) = s"$key *([-0-9.E]+)".r.findAllMatchIn(out).map(_.group(1).toDouble).toSeq
    assertEquals(versions.size, values("shape:").size)
    // mean |Δshape| per coefficient: half the fits are off by 0.2 in one of two coefficients
    values("shape:").foreach(assertEquals(0.05, _, 1e-9))
    (values("color:") ++ values("pose:") ++ values("SH:")).foreach(assertEquals(0.0, _, 1e-12))
    // each person's two fits differ by 0.1 per coefficient; over all ordered pairs that is 0.05
    assertEquals(versions.size, values("identity shapediff:").count(v => math.abs(v - 0.05) < 1e-9))
  }
}
