/*
 * Looks up one value per point and blends a face's point values with the barycentric weights.
 */
package faces.mesh.polymesh

import scalismo.numerics.ValueInterpolator

case class PointProperty[A](faceList: FaceList, pointValues: IndexedSeq[A])(implicit interpolator: ValueInterpolator[A]) extends PolyMeshProperty[A] {

  override def onSurface(faceId: Int, bcc: PolyBCC): A = {
    val f = faceList.face(faceId)
    // The weights must match this face's point count, or interpolate's require fails.
    val values = f.pointIds.map(pointValues)
    bcc.interpolate(values)
  }
}
