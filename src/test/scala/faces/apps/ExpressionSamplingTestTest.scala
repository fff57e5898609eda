package faces.apps

import scala.reflect.io.Path

import org.junit.Test

class ExpressionSamplingTestTest {

  /** An expression-model fit with its window: it finds the target and renders the fit without expression. */
  @Test def fitsTheTarget(): Unit = {
    Fixtures.fitInputs("/home/user/Desktop/target.jpg", "/home/user/Desktop/target_face0.tlms")
    Path("/tmp/expressFit").deleteRecursively()
    Path("/tmp/expressFit").createDirectory()
    ExpressionSamplingTest.main(Array())
    Fixtures.assertFit("/tmp/expressFit", "best.rps", "best.png", "neutral.png", "normalized.png", "lee_normalized.png")
  }
}
