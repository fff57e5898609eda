package faces.image

import faces.color.ColorSpaceOperations

object PixelImageOperations {

  /** Halves the size by averaging 2x2 blocks (the last row or column alone when the size is odd). */
  private def halve[A](image: PixelImage[A])(implicit ops: ColorSpaceOperations[A]): PixelImage[A] =
    PixelImage((image.width + 1) / 2, (image.height + 1) / 2, (x: Int, y: Int) => {
      val block = for (i <- 2 * x to math.min(2 * x + 1, image.width - 1); j <- 2 * y to math.min(2 * y + 1, image.height - 1)) yield image(i, j)
      ops.scale(block.reduce(ops.add), 1.0 / block.size)
    })

  /**
    * Average over an image pyramid of `levels` levels (level 0 is the image, each further level is
    * half the size of the one before): each pixel gets the mean of the bilinearly interpolated
    * values at its position on all levels. The pyramid stops early at a level of width or height 1.
    */
  def pyramidAverage[A](image: PixelImage[A], levels: Int)(implicit ops: ColorSpaceOperations[A]): PixelImage[A] = {
    val pyramid = Iterator.iterate(image)(halve(_)).take(levels)
      .foldLeft(IndexedSeq.empty[PixelImage[A]]) { (ps, level) =>
        if (ps.nonEmpty && (ps.last.width == 1 || ps.last.height == 1)) ps else ps :+ level
      }
    val samplers = pyramid.map(_.withAccessMode(AccessMode.Repeat()).interpolate)
    PixelImage(image.domain, (x: Int, y: Int) => {
      val values = samplers.zipWithIndex.map { case (sample, k) =>
        val s = 1 << k
        sample((x + 0.5) / s - 0.5, (y + 0.5) / s - 0.5)
      }
      ops.scale(values.reduce(ops.add), 1.0 / values.size)
    }).withAccessMode(image.accessMode)
  }
}

object PixelImageDifferential {

  /** Discrete Laplacian of the 4-neighbourhood; outside the image the border pixels repeat. */
  def laplace4NN[A](image: PixelImage[A])(implicit ops: ColorSpaceOperations[A]): PixelImage[A] = {
    val img = image.withAccessMode(AccessMode.Repeat())
    PixelImage(image.domain, (x: Int, y: Int) =>
      ops.sub(ops.add(ops.add(img(x - 1, y), img(x + 1, y)), ops.add(img(x, y - 1), img(x, y + 1))), ops.scale(img(x, y), 4.0)))
  }
}
