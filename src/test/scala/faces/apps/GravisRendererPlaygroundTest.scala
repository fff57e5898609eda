/*
 * Runs the renderer playground on the sphere reference mesh, then paints the first component of
 * its Triangle Filter window into an image to check what it shows.
 */
package faces.apps

import java.awt.Frame
import java.awt.image.BufferedImage
import javax.swing.JFrame

import org.junit.Assert._
import org.junit.Test

class GravisRendererPlaygroundTest {

  /** The window shows the sphere's upper half only: the clipping plane is y = 0. */
  @Test def showsTheClippedMesh(): Unit = {
    Fixtures.msh("/export/faces/model/model2015.1/reference/mean2012_l7_bfm.msh.gz")
    GravisRendererPlayground.main(Array())
    // The window is found among the open frames by its title, so the program must have shown it
    // before main returns.
    val frame = Frame.getFrames.collectFirst { case f: JFrame if f.getTitle == "Triangle Filter" && f.isShowing => f }.get
    val panel = frame.getContentPane.getComponent(0)
    val shown = new BufferedImage(panel.getWidth, panel.getHeight, BufferedImage.TYPE_INT_RGB)
    panel.paint(shown.getGraphics)
    assertEquals((640, 480), (shown.getWidth, shown.getHeight))
    // A pixel counts as drawn when its RGB is not black; the two probes near the middle must be
    // drawn, the lower one and the high one must stay black.
    def drawn(x: Int, y: Int) = (shown.getRGB(x, y) & 0xffffff) != 0
    assertTrue(drawn(320, 200) && drawn(250, 230) && !drawn(320, 280) && !drawn(320, 100))
  }
}
