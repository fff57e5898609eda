/*
 * Holds a flag and eight Doubles; toString prints them all by name.
 */
package faces.utils

case class TextureRecallParameters(recalibrated: Boolean, angle: Double, scale: Double, tx: Double, ty: Double, M00: Double, M01: Double, M10: Double, M11: Double) {
  override def toString(): String = {
    "TextureRecallParameters{ recalibrated(%d), angle(%f), scale(%f), tx(%f), ty(%f), M00(%f), M01(%f), M10(%f), M11(%f) }".format(if (recalibrated) 1 else 0, angle, scale, tx, ty, M00, M01, M10, M11)
  }
}
