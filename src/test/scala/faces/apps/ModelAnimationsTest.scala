/*
 * Places render parameters and two models, runs the animation program and checks the last frame of
 * each of its two sequences. Frames are numbered from 0000, so 70 frames end at _0069. A stale
 * _0070 is deleted first, so its absence afterwards shows the run stopped at 70 frames.
 */
package faces.apps

import java.io.File

import faces.color.RGBA
import faces.image.PixelImageIO
import org.junit.Assert._
import org.junit.Test

class ModelAnimationsTest {

  /** 70 frames per model; each shows the red sphere on a transparent background. */
  @Test def writesLoopingFrames(): Unit = {
    Fixtures.rps("/home/jdoe/tmp/init_reduced.rps")
    Seq("FullaugmentedpcaModel.h5", "VSD.eggeb1best2.26857.h5").foreach(m => Fixtures.model("/home/jdoe/tmp/vortrag/" + m))
    new File("/home/jdoe/tmp/augmented_0070.png").delete()
    ModelAnimations.main(Array())
    for (name <- Seq("augmented", "multiscale")) {
      val img = PixelImageIO.read[RGBA](new File(f"/home/jdoe/tmp/${name}_0069.png")).get
      assertEquals(40, img.width)
      val pixels = for (x <- 0 until 40; y <- 0 until 40) yield img(x, y)
      // Pixel (0, 0) lies outside the sphere, so it must be fully transparent black.
      assertEquals(RGBA.BlackTransparent, pixels.head)
      assertTrue(pixels.exists(c => c.a == 1 && c.r > 2 * c.g && c.r > 0.1))
    }
    assertFalse(new File("/home/jdoe/tmp/augmented_0070.png").exists)
  }
}
