package faces.apps

import scala.reflect.io.Path

import org.junit.Test

class SamplingTestTest {

  /** A neutral-model fit with its window: it finds the target and writes the landmark init and the best fit. */
  @Test def fitsTheTarget(): Unit = {
    Fixtures.fitInputs("/home/user/Desktop/target.jpg", "/home/user/Desktop/target_face0.tlms", expression = false)
    Path("/tmp/neutralFit").deleteRecursively()
    Path("/tmp/neutralFit").createDirectory()
    SamplingTest.main(Array())
    Fixtures.assertFit("/tmp/neutralFit", "best.rps", "target.png", "best.png", "mc-overlay-0.png", "mc-0.png")
  }
}
