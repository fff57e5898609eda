package faces.warp

import java.io.{File, PrintWriter}

import faces.color.RGB
import faces.image.PixelImage
import scalismo.geometry.{Vector, _2D}

import scala.util.Try

/** Pictures and plot data of displacement fields */
object WarpFieldVisualizer {
  /**
    * Colour coding: red holds the x and green the y component, scaled such that the longest vector reaches 0 or 1;
    * a zero displacement is mid-gray (0.5, 0.5, 0.5).
    */
  def renderWarpFieldColor(field: PixelImage[Vector[_2D]]): PixelImage[RGB] = {
    val maxLength = field.values.map(_.norm).max
    val s = if (maxLength > 0) 0.5 / maxLength else 0.0
    field.map(v => RGB(0.5 + s * v.x, 0.5 + s * v.y, 0.5))
  }

  /**
    * Writes arrows for gnuplot (`plot "file" with vectors`), one line "x y dx dy" per arrow, in pixel coordinates.
    * @param d spacing of the arrows as a fraction of the image width (0.02: every 2% of the width)
    * @param lengthTransform arrow length as a function of the vector's length; the direction is kept
    */
  def writeWarpFieldForGnuplot(field: PixelImage[Vector[_2D]], file: File, d: Double, lengthTransform: Double => Double): Try[Unit] = Try {
    val step = math.max(1, math.round(d * field.width).toInt)
    val out = new PrintWriter(file)
    try {
      for (y <- 0 until field.height by step; x <- 0 until field.width by step) {
        val v = field(x, y)
        val a = if (v.norm > 0) v * (lengthTransform(v.norm) / v.norm) else v
        out.println(s"$x $y ${a.x} ${a.y}")
      }
    } finally out.close()
  }
}
