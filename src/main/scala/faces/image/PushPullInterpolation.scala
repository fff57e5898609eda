package faces.image

import faces.color.ColorSpaceOperations

/** Fills unknown pixels from their surroundings by push-pull: average down a pyramid, then fill back up. */
object PushPullInterpolation {

  /**
    * @param image values, those of weight 0 are ignored
    * @param mask weight of each pixel in [0, 1]: 1 known, 0 unknown
    * @param minSize the pyramid stops at a level this narrow or low, whose unknown pixels get the weighted mean of that level
    * @return known pixels unchanged, unknown ones filled, partly known ones blended by their weight
    */
  def fill[A](image: PixelImage[A], mask: PixelImage[Double], minSize: Int = 1)(implicit ops: ColorSpaceOperations[A]): PixelImage[A] = {
    require(image.domain == mask.domain, s"image ${image.domain} and mask ${mask.domain} differ in size")
    val weight = mask.map(m => math.min(1.0, math.max(0.0, m)))
    val (w, h) = (image.width, image.height)
    def weighted(pixels: Seq[(Int, Int)]): (A, Double) = {
      val total = pixels.map { case (x, y) => weight(x, y) }.sum
      val sum = pixels.foldLeft(ops.zero) { case (s, (x, y)) => ops.add(s, ops.scale(image(x, y), weight(x, y))) }
      (if (total > 0.0) ops.scale(sum, 1.0 / total) else ops.zero, total)
    }
    val coarseFilled: (Int, Int) => A =
      if (w <= math.max(minSize, 1) || h <= math.max(minSize, 1)) {
        val mean = weighted(for (x <- 0 until w; y <- 0 until h) yield (x, y))._1
        (_, _) => mean
      } else {
        // push: weighted means of 2x2 blocks
        val blocks = PixelImage((w + 1) / 2, (h + 1) / 2, (x: Int, y: Int) =>
          weighted(for (i <- 2 * x to math.min(2 * x + 1, w - 1); j <- 2 * y to math.min(2 * y + 1, h - 1)) yield (i, j)))
        val filled = fill(blocks.map(_._1), blocks.map(b => math.min(1.0, b._2)), minSize)
        val sample = filled.withAccessMode(AccessMode.Repeat()).interpolate
        // pull: fine pixel centre x lies at (x - 0.5) / 2 on the coarse level
        (x, y) => sample((x - 0.5) / 2, (y - 0.5) / 2)
      }
    PixelImage(image.domain, (x: Int, y: Int) => ops.blend(image(x, y), coarseFilled(x, y), weight(x, y)))
  }
}
