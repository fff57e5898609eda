/*
 * A value on a mesh surface, found by face id and barycentric coordinate.
 */
package faces.mesh.polymesh

trait PolyMeshProperty[A] {
  def onSurface(faceId: Int, bcc: PolyBCC): A
  def apply(faceId: Int, bcc: PolyBCC): A = onSurface(faceId, bcc)
}
