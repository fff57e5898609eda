package faces.apps

import scala.reflect.io.Path

import org.junit.Test
import scalismo.mesh.TriangleList

class FedExTestTest {

  /** Fits every photo of the folder (here one) into FedEx/<name>/. */
  @Test def fitsEveryPhoto(): Unit = {
    val (db, out) = ("/export/data/user/facedb/federer/", "/export/data/user/sampling-experiments/FedEx/f1")
    Fixtures.fitInputs(db + "originals/f1.jpg", db + "landmarks/f1_face0.tlms")
    // the fitted model lists its triangles otherwise than the BFM reference mesh, as the real models do
    Fixtures.model("/export/faces/model/model2015.1/model/model2015-1_l7_face12_nomouth_pca.h5", TriangleList(Fixtures.triangulation.triangles.reverse))
    Path(out).deleteRecursively()
    FedExTest.main(Array())
    Fixtures.assertFit(out, "best.rps", "neutral.png")
  }
}
