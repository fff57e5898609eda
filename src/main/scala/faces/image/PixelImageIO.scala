package faces.image

import java.awt.image.BufferedImage
import java.io.{File, IOException}
import javax.imageio.ImageIO

import faces.image.PixelImageConversion.BufferedImageConverter

import scala.util.Try

/** Reads and writes images as PNG, or as JPEG when the file name ends in .jpg or .jpeg. */
object PixelImageIO {

  def read[A](file: File)(implicit converter: BufferedImageConverter[A]): Try[PixelImage[A]] = Try {
    val image = ImageIO.read(file)
    if (image == null) throw new IOException(s"cannot read image $file: unknown format")
    converter.toPixelImage(image)
  }

  def write[A](image: PixelImage[A], file: File)(implicit converter: BufferedImageConverter[A]): Try[Unit] = Try {
    val name = file.getName.toLowerCase
    val jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg")
    val bi = converter.toBufferedImage(image)
    // JPEG has no alpha channel: it is dropped
    val out = if (jpeg && bi.getColorModel.hasAlpha) {
      val rgb = new BufferedImage(bi.getWidth, bi.getHeight, BufferedImage.TYPE_INT_RGB)
      for (y <- 0 until bi.getHeight; x <- 0 until bi.getWidth) rgb.setRGB(x, y, bi.getRGB(x, y) & 0xffffff)
      rgb
    } else bi
    if (!ImageIO.write(out, if (jpeg) "jpg" else "png", file)) throw new IOException(s"no image writer for $file")
  }
}
