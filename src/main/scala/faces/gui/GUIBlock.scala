package faces.gui

import java.awt.Component
import javax.swing.{BoxLayout, JFrame, JPanel, SwingUtilities, WindowConstants}

/** Arranging Swing components into rows and columns and showing them in a window. */
object GUIBlock {

  /** Components side by side, left to right. */
  def shelf(components: Seq[Component]): JPanel = box(components, BoxLayout.X_AXIS)
  def shelf(first: Component, more: Component*): JPanel = shelf(first +: more)

  /** Components on top of each other, top to bottom. */
  def stack(first: Component, more: Component*): JPanel = box(first +: more, BoxLayout.Y_AXIS)

  private def box(components: Seq[Component], axis: Int): JPanel = onEDT {
    val panel = new JPanel()
    panel.setLayout(new BoxLayout(panel, axis))
    components.foreach(c => panel.add(c))
    panel
  }

  implicit class ComponentDisplay(val component: Component) {
    /** Opens a window titled `title` showing the component; closing it disposes the window. */
    def displayInNewFrame(title: String): JFrame = onEDT {
      val frame = new JFrame(title)
      frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
      frame.add(component)
      frame.pack()
      frame.setVisible(true)
      frame
    }
  }

  /** Runs `f` on the Swing event thread and waits for its result. */
  private[gui] def onEDT[A](f: => A): A =
    if (SwingUtilities.isEventDispatchThread) f
    else {
      var result: Option[A] = None
      SwingUtilities.invokeAndWait(new Runnable { def run(): Unit = result = Some(f) })
      result.get
    }
}
