/*
 * Swing panel that paints its latest image at the top-left corner at the given preferred size;
 * updateImage converts a new image and requests a repaint.
 */
package faces.gui

import java.awt.image.BufferedImage
import java.awt.{Dimension, Graphics}
import javax.swing.JPanel

import faces.image.PixelImage
import faces.image.PixelImageConversion.BufferedImageConverter

/** Swing component showing an image; `updateImage` may be called from any thread, e.g. while a fit runs. */
class ImagePanel[A](width: Int, height: Int, image: PixelImage[A])(implicit converter: BufferedImageConverter[A]) extends JPanel {
  /**
   * Volatile so the Swing paint thread sees an image replaced from another thread.
   */
  @volatile private var shown: BufferedImage = converter.toBufferedImage(image)
  setPreferredSize(new Dimension(width, height))

  def updateImage(image: PixelImage[A]): Unit = {
    shown = converter.toBufferedImage(image)
    repaint()
  }

  override def paintComponent(g: Graphics): Unit = {
    super.paintComponent(g)
    g.drawImage(shown, 0, 0, null)
  }
}

object ImagePanel {
  def apply[A](image: PixelImage[A])(implicit converter: BufferedImageConverter[A]): ImagePanel[A] =
    new ImagePanel(image.width, image.height, image)
}
