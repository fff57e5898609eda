/*
 * Three-point face; its point order sets the normal's direction.
 */
package faces.mesh.polymesh

case class Triangle(p1: Int, p2: Int, p3: Int) extends PolyFace {
  override val pointIds = Array(p1, p2, p3)
  override val numberOfPoints = 3
}
