package faces.warp

import faces.color.RGB
import faces.image.{AccessMode, PixelImage}
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.{Vector, _2D}

class WarpTest {
  def close(a: Vector[_2D], b: Vector[_2D]): Boolean = (a - b).norm < 1e-6

  @Test def warpingByAConstantFieldShiftsTheImage(): Unit = {
    val image = PixelImage(6, 5, (x: Int, y: Int) => RGB(x, y, 0.0)).withAccessMode(AccessMode.Padded(RGB(-1.0)))
    val warped = ImageWarper.warpImage(image, PixelImage(6, 5, (_: Int, _: Int) => Vector(2.0, -1.0)))
    assertEquals(RGB(3.0, 1.0, 0.0), warped(1, 2))
    assertEquals(RGB(-1.0), warped(4, 2)) // read beyond the border
    val half = ImageWarper.warpImage(image, PixelImage(6, 5, (_: Int, _: Int) => Vector(0.5, 0.0)))
    assertEquals(2.5, half(2, 3).r, 1e-12)
  }

  @Test def extrapolatorsFillUndefinedPixels(): Unit = {
    // defined on the left column as (0, 0) and on the right one as (8, -8)
    val field = PixelImage(9, 6, (x: Int, _: Int) => if (x == 0 || x == 8) Some(Vector(x.toDouble, -x.toDouble)) else None)
    assertTrue(close(NoExtrapolation(field)(4, 2), Vector(0.0, 0.0)))
    assertTrue(close(ConstantWarpExtrapolator(Vector(1.0, 2.0))(field)(4, 2), Vector(1.0, 2.0)))
    assertTrue(close(ConstantWarpExtrapolator(Vector(1.0, 2.0))(field)(8, 2), Vector(8.0, -8.0)))
    // Laplace equation between the two columns: linear in x
    val poisson = PoissonExtrapolator()(field)
    for (x <- 0 until 9; y <- 0 until 6) assertTrue(s"($x,$y)", close(poisson(x, y), Vector(x.toDouble, -x.toDouble)))
    // push-pull: a constant where everything defined is that constant, values between the defined ones elsewhere
    val pp = PushPullExtrpolator()(field.map(_.map(_ => Vector(3.0, 1.0))))
    assertTrue(pp.values.forall(close(_, Vector(3.0, 1.0))))
    val mixed = PushPullExtrpolator()(field)(4, 3)
    assertTrue(mixed.x > 0 && mixed.x < 8 && close(mixed, Vector(mixed.x, -mixed.x)))
  }
}
