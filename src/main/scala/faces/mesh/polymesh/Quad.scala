/*
 * Four-point face; triangle conversion splits it along p2–p4.
 */
package faces.mesh.polymesh

case class Quad(p1: Int, p2: Int, p3: Int, p4: Int) extends PolyFace {
  override val pointIds = Array(p1, p2, p3, p4)
  override val numberOfPoints = 4
}
