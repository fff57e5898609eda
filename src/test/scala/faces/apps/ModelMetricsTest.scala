package faces.apps

import org.junit.Assert._
import org.junit.Test

class ModelMetricsTest {

  /** The test set is the model mean (as .msh.gz and .vtk): generalisation of shape is 0, specificity is not. */
  @Test def printsMetricsOfBothModels(): Unit = {
    Seq("model2012.2/statismo-0.9/model2012-face12-l7-rms.h5", "model2015.1/model2015-1_l7_face12_rms.h5").foreach(m => Fixtures.model("/export/faces/model/" + m))
    val dir = "/home/jdoe/work/bfm_testset_current_registration/face12vtc/"
    Fixtures.msh(dir + "a.msh.gz")
    Fixtures.vtk(dir + "a.vtk")
    val out = Fixtures.output(ModelMetrics.main(Array()))
    def values(key: String) = s"(?m)^$key([-0-9.E]+)$$".r.findAllMatchIn(out).map(_.group(1).toDouble).toSeq
    for (k <- Seq("Scalismo", "Shape")) {
      assertEquals(Seq(0.0, 0.0), values(k + "Generalization").map(v => math.rint(v * 1e6)))
      assertTrue(values(k + "Specificity").forall(_ > 0.1))
    }
    // the colours of the mesh are not the model mean's, and the model's colour basis spans only red
    assertTrue(values("ColorGeneralization").forall(v => v > 0.05 && v < 0.5))
    assertEquals(2, values("ColorSpecificity").count(_ > 0))
  }
}
