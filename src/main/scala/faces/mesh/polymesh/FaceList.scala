/*
 * Holds a mesh's faces by index, with lookup by face id and the span of point ids the faces use.
 */
package faces.mesh.polymesh

case class FaceList(faces: IndexedSeq[PolyFace]) {
  val length = faces.length
  val faceIds = faces.indices

  lazy val pointIds: Range = extractRange()

  def face(id: Int): PolyFace = faces(id)

  /**
   * The range runs from the smallest to the largest referenced id, including unused ids between
   * them; an empty face list makes min throw.
   */
  private def extractRange(): Range = {
    val allPointIds = faces.flatMap(f => f.pointIds)
    val min = allPointIds.min
    val max = allPointIds.max
    min to max
  }
}
