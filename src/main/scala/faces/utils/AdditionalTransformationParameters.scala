/*
 * Groups an extra translation (tx, ty, tz) and rotation angles (rx, ry, rz) that TsaiCamera reads
 * as its correction, together with nine m entries named by row and column.
 */
package faces.utils

case class AdditionalTransformationParameters(
                                               tx: Double,
                                               ty: Double,
                                               tz: Double,
                                               rx: Double,
                                               ry: Double,
                                               rz: Double,
                                               m00: Double,
                                               m01: Double,
                                               m02: Double,
                                               m10: Double,
                                               m11: Double,
                                               m12: Double,
                                               m20: Double,
                                               m21: Double,
                                               m22: Double
                                             ) {
  /**
   * Each field is printed with %f, so values show six decimals in the default locale, in the same
   * order as the constructor arguments.
   */
  override def toString = "AdditionalTranformationParameters{ tx(%f), ty(%f), tz(%f), rx(%f), ry(%f), rz(%f), m00(%f), m01(%f), m02(%f), m10(%f), m11(%f), m12(%f), m20(%f), m21(%f), m22(%f) }".format(tx, ty, tz, rx, ry, rz, m00, m01, m02, m10, m11, m12, m20, m21, m22)
}
