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
    // weighted mean and total weight of the pixels x0..x1, y0..y1
    def weighted(x0: Int, x1: Int, y0: Int, y1: Int): (A, Double) = {
      var (sum, total) = (ops.zero, 0.0)
      for (x <- x0 to x1; y <- y0 to y1) { sum = ops.add(sum, ops.scale(image(x, y), weight(x, y))); total += weight(x, y) }
      (if (total > 0.0) ops.scale(sum, 1.0 / total) else ops.zero, total)
    }
    val coarseFilled: (Int, Int) => A =
      if (w <= math.max(minSize, 1) || h <= math.max(minSize, 1)) {
        val mean = weighted(0, w - 1, 0, h - 1)._1
        (_, _) => mean
      } else {
        // push: weighted means of 2x2 blocks
        val blocks = PixelImage((w + 1) / 2, (h + 1) / 2, (x: Int, y: Int) =>
          weighted(2 * x, math.min(2 * x + 1, w - 1), 2 * y, math.min(2 * y + 1, h - 1)))
        val filled = fill(blocks.map(_._1), blocks.map(b => math.min(1.0, b._2)), minSize)
        val sample = filled.withAccessMode(AccessMode.Repeat()).interpolate
        // pull: fine pixel centre x lies at (x - 0.5) / 2 on the coarse level
        (x, y) => sample((x - 0.5) / 2, (y - 0.5) / 2)
      }
    PixelImage(image.domain, (x: Int, y: Int) => ops.blend(image(x, y), coarseFilled(x, y), weight(x, y)))
  }
}
