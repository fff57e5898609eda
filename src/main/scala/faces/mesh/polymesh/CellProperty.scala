/*
 * Stores one value per face and returns it for any barycentric coordinate in that face.
 */
package faces.mesh.polymesh

case class CellProperty[A](faceList: FaceList, cellValues: IndexedSeq[A]) extends PolyMeshProperty[A] {
  override def onSurface(faceId: Int, bcc: PolyBCC): A = cellValues(faceId)
}
