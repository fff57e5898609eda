package faces.image

import org.junit.Assert._
import org.junit.Test

class PushPullInterpolationTest {
  val eps = 1e-9

  @Test def fillsUndefinedPixelsAndKeepsDefinedOnes(): Unit = {
    // known: a horizontal ramp on the left and right borders and in one middle pixel
    val known = (x: Int, y: Int) => x == 0 || x == 8 || (x == 4 && y == 3)
    val mask = PixelImage(9, 7, (x, y) => if (known(x, y)) 1.0 else 0.0)
    val image = PixelImage(9, 7, (x, y) => if (known(x, y)) x.toDouble else 1000.0)
    val filled = PushPullInterpolation.fill(image, mask)
    for (x <- 0 until 9; y <- 0 until 7) {
      if (known(x, y)) assertEquals(x.toDouble, filled(x, y), eps)
      else assertTrue(s"($x, $y) = ${filled(x, y)}", filled(x, y) > 0.0 && filled(x, y) < 8.0)
    }
    // filling follows the known values: left half lower than right half
    assertTrue(filled(1, 0) < filled(7, 0))

    // a constant known part fills everything with that constant, whatever minSize
    val sparse = PixelImage(10, 6, (x, y) => if ((x + y) % 7 == 0) 1.0 else 0.0)
    for (minSize <- Seq(1, 4)) {
      val constant = PushPullInterpolation.fill(PixelImage(10, 6, (_, _) => 3.0), sparse, minSize)
      assertTrue(constant.values.forall(v => math.abs(v - 3.0) < eps))
    }
  }

  @Test def pyramidAverageSmoothsTowardsTheMean(): Unit = {
    val checker = PixelImage(8, 8, (x, y) => ((x + y) % 2).toDouble)
    val avg = PixelImageOperations.pyramidAverage(checker, 4)
    // level 0 keeps the checkerboard, all coarser levels are 0.5 everywhere
    assertEquals((0.0 + 3 * 0.5) / 4, avg(0, 0), eps)
    assertEquals((1.0 + 3 * 0.5) / 4, avg(1, 0), eps)
  }
}
