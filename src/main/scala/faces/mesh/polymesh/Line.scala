/*
 * A two-point face made from the point ids of its ends.
 */
package faces.mesh.polymesh

case class Line(p1: Int, p2: Int) extends PolyFace {
  override val pointIds = Array(p1, p2)
  override val numberOfPoints = 2
}
