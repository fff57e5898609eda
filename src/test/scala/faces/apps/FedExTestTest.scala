package faces.apps

import scala.reflect.io.Path

import org.junit.Test

class FedExTestTest {

  /** Fits every photo of the folder (here one) into FedEx/<name>/. */
  @Test def fitsEveryPhoto(): Unit = {
    val (db, out) = ("/export/data/user/facedb/federer/", "/export/data/user/sampling-experiments/FedEx/f1")
    Fixtures.fitInputs(db + "originals/f1.jpg", db + "landmarks/f1_face0.tlms")
    Path(out).deleteRecursively()
    FedExTest.main(Array())
    Fixtures.assertFit(out, "best.rps", "neutral.png")
  }
}
