/*
 * Converts between pixel images and java.awt BufferedImages in both directions, with an implicit
 * converter picked by pixel type (RGBA, RGB or Double gray). On writing, values are clamped to [0,
 * 1] and rounded to 8 bits; the RGBA and RGB converters pack each pixel into one int and write it
 * straight into the raster's int array, while the gray converter sets one sample per pixel. On
 * reading, all three go through readRGBA, and the RGB and gray converters then map its result to
 * their own type.
 */
package faces.image

import java.awt.color.ColorSpace
import java.awt.image.{BufferedImage, DataBufferInt, IndexColorModel}

import faces.color.{RGB, RGBA}

/** Conversions between pixel images and java.awt images (8 bits per channel, values in [0, 1]). */
object PixelImageConversion {

  trait BufferedImageConverter[A] {
    def toBufferedImage(image: PixelImage[A]): BufferedImage
    def toPixelImage(image: BufferedImage): PixelImage[A]
  }

  implicit object BufferedImageConverterRGBA extends BufferedImageConverter[RGBA] {
    override def toBufferedImage(image: PixelImage[RGBA]): BufferedImage =
      // With a = 1 the alpha byte 255 shifted to the top makes the Int negative; that is the
      // intended ARGB bit pattern.
      packed(image, BufferedImage.TYPE_INT_ARGB)(c => (byte(c.a) << 24) | (byte(c.r) << 16) | (byte(c.g) << 8) | byte(c.b))
    override def toPixelImage(image: BufferedImage): PixelImage[RGBA] = readRGBA(image)
  }

  implicit object BufferedImageConverterRGB extends BufferedImageConverter[RGB] {
    override def toBufferedImage(image: PixelImage[RGB]): BufferedImage =
      packed(image, BufferedImage.TYPE_INT_RGB)(c => (byte(c.r) << 16) | (byte(c.g) << 8) | byte(c.b))
    override def toPixelImage(image: BufferedImage): PixelImage[RGB] = readRGBA(image).map(_.toRGB)
  }

  /** Gray values; colour images are read as the mean of their channels. */
  implicit object BufferedImageConverterDouble extends BufferedImageConverter[Double] {
    override def toBufferedImage(image: PixelImage[Double]): BufferedImage = {
      val bi = new BufferedImage(image.width, image.height, BufferedImage.TYPE_BYTE_GRAY)
      val raster = bi.getRaster
      for (y <- 0 until image.height; x <- 0 until image.width) raster.setSample(x, y, 0, byte(image(x, y)))
      bi
    }
    override def toPixelImage(image: BufferedImage): PixelImage[Double] = readRGBA(image).map(_.gray)
  }

  /**
   * Clamps, scales and rounds: 0.5 gives 127.5, which rounds to 128; -0.2 gives 0 and 1.3 gives
   * 255.
   */
  private def byte(v: Double): Int = math.round(math.min(1.0, math.max(0.0, v)) * 255.0).toInt

  private def packed[A](image: PixelImage[A], imageType: Int)(pack: A => Int): BufferedImage = {
    val bi = new BufferedImage(image.width, image.height, imageType)
    // the pixels' packed ints, row by row (setRGB per pixel would convert each through the colour model)
    val pixels = bi.getRaster.getDataBuffer.asInstanceOf[DataBufferInt].getData
    // The DataBufferInt cast holds for the two int types that packed is called with here; index x
    // + y * width follows their row-major layout.
    for (y <- 0 until image.height; x <- 0 until image.width) pixels(x + y * image.width) = pack(image(x, y))
    bi
  }

  /** Gray images are read from their samples: `getRGB` would pass them through a gamma conversion. */
  private def readRGBA(image: BufferedImage): PixelImage[RGBA] = {
    val cm = image.getColorModel
    if (cm.getColorSpace.getType == ColorSpace.TYPE_GRAY && !cm.isInstanceOf[IndexColorModel]) {
      val raster = image.getRaster
      // Largest sample of a band from its bit size (8 bits give 255, 16 bits give 65535), so
      // samples are scaled to [0, 1].
      def max(band: Int) = ((1L << cm.getComponentSize(band)) - 1).toDouble
      val (maxGray, maxAlpha) = (max(0), if (cm.hasAlpha) max(1) else 1.0)
      PixelImage(image.getWidth, image.getHeight, (x: Int, y: Int) => {
        val g = raster.getSample(x, y, 0) / maxGray
        RGBA(g, g, g, if (cm.hasAlpha) raster.getSample(x, y, 1) / maxAlpha else 1.0)
      })
    } else {
      PixelImage(image.getWidth, image.getHeight, (x: Int, y: Int) => {
        val argb = image.getRGB(x, y)
        // Unsigned shift for alpha: 0xff000000 would be negative with a signed shift, and the mask
        // still keeps one byte.
        RGBA(((argb >> 16) & 0xff) / 255.0, ((argb >> 8) & 0xff) / 255.0, (argb & 0xff) / 255.0, ((argb >>> 24) & 0xff) / 255.0)
      })
    }
  }
}
