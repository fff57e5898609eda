package faces.mesh.polymesh

import faces.render.ZBuffer
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.Point

class PolygonRendererTest {

  /** A quad over the two bottom rows of the window (y up) fills the two bottom image rows (y down), row 0 included. */
  @Test def bottomWindowRowsFillTheBottomImageRows(): Unit = {
    val quad = IndexedSeq(Point(-0.5, -0.5, 0.0), Point(2.5, -0.5, 0.0), Point(2.5, 1.5, 0.0), Point(-0.5, 1.5, 0.0))
    val buffer = ZBuffer(4, 3, 0)
    PolygonRenderer.rasterPolygon(0, quad, identity, (_: Int, _: PolyBCC) => 1, buffer)
    val image = buffer.toImage
    assertEquals(Seq(Seq(0, 0, 0, 0), Seq(1, 1, 1, 0), Seq(1, 1, 1, 0)), (0 until 3).map(y => (0 until 4).map(image(_, y))))
  }
}
