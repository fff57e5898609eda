package faces.apps

import java.io.{ByteArrayOutputStream, PrintStream}

import org.junit.Assert._
import org.junit.Test

class SamplingTestsTest {

  /** 1000 correlated Metropolis-Hastings samples of N(5, 2²): mean and sdev land well within these bounds. */
  @Test def chainSamplesTheTarget(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(new PrintStream(out, true)) { SamplingTests.main(Array()) }
    val lines = out.toString.split("\n").map(_.trim)
    assertTrue(lines.exists(_.startsWith("A ")) && lines.exists(_.startsWith("R ")))
    val Array(mean, sdev) = lines.last.split(", ").map(_.split("=")(1).toDouble)
    assertEquals(5.0, mean, 1.5)
    assertEquals(2.0, sdev, 0.8)
  }
}
