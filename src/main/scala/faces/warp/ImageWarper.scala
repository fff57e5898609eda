package faces.warp

import faces.color.ColorSpaceOperations
import faces.image.PixelImage
import scalismo.geometry.{Vector, _2D}

/** Deforms images by displacement fields */
object ImageWarper {
  /**
    * Backward warp: the result at pixel p is the image at p + warpField(p), interpolated bilinearly.
    * Positions outside the image are read through the image's access mode.
    */
  def warpImage[A](image: PixelImage[A], warpField: PixelImage[Vector[_2D]])(implicit ops: ColorSpaceOperations[A]): PixelImage[A] = {
    val sample = image.interpolate
    PixelImage(warpField.domain, (x: Int, y: Int) => {
      val v = warpField(x, y)
      sample(x + v.x, y + v.y)
    })
  }
}
