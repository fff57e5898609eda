/*
 * Models a mesh face by its point ids, with point lookup and equality based on those ids.
 */
package faces.mesh.polymesh

trait PolyFace {
  val pointIds: Array[Int]
  def numberOfPoints: Int = pointIds.length

  def containsPoint(pointId: Int): Boolean = {
    pointIds.contains(pointId)
  }

  def canEqual(other: Any): Boolean

  override def equals(other: Any): Boolean = other match {
    case that: PolyFace =>
      (this canEqual that) &&
        pointIds.deep == that.pointIds.deep
    case _ => false
  }

}
