package faces.apps

import java.io.File
import java.util.concurrent.TimeUnit

import faces.color.RGBA
import faces.image.PixelImageIO
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class PoissonSolverPerformanceTestsTest {

  /**
    * The full run (sizes up to 1000x1000) takes about 50 minutes: the program runs in its own JVM until its first
    * round (PCG on 1000x1000, then every solver on 100x100) is printed, and is stopped there.
    */
  @Test def solversReproduceTheRamp(): Unit = {
    val java = System.getProperty("java.home") + "/bin/java"
    val p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "faces.apps.PoissonSolverPerformanceTests")
      .redirectErrorStream(true).start()
    val stop = new Thread(() => if (!p.waitFor(5, TimeUnit.MINUTES)) p.destroyForcibly())
    stop.setDaemon(true); stop.start()
    val lines = try Source.fromInputStream(p.getInputStream).getLines().takeWhile(!_.startsWith("RGB 100 dc")).toList
      finally p.destroyForcibly()
    assertTrue(lines.mkString("\n"), lines.exists(_.startsWith("PCG1000 ")))
    assertEquals(0.0, lines.find(_.startsWith("res=")).get.drop(4).toDouble, 1e-6)
    val results = lines.filter(l => l.startsWith("Double 100 ") || l.startsWith("RGB 100 ")).map(_.split(" "))
    assertEquals(13, results.size)
    for (Array(kind, _, name, error, _, _) <- results) {
      assertEquals(s"$kind $name", 0.0, error.toDouble, 1e-3)
      val img = PixelImageIO.read[RGBA](new File(s"/tmp/poisson-${kind.toLowerCase}-0100-$name.png")).get
      if (kind == "Double") assertEquals(0.5, img(20, 50).r, 0.01)
    }
  }
}
