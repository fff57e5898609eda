/*
 * Holds nineteen Double values as an immutable case class; the only behaviour it adds is a
 * toString that prints each value by name, in declaration order.
 */
package faces.utils

case class CalibrationParameters(f: Double,
                                 kappa1: Double,
                                 p1: Double,
                                 p2: Double,
                                 Tx: Double,
                                 Ty: Double,
                                 Tz: Double,
                                 Rx: Double,
                                 Ry: Double,
                                 Rz: Double,
                                 r1: Double,
                                 r2: Double,
                                 r3: Double,
                                 r4: Double,
                                 r5: Double,
                                 r6: Double,
                                 r7: Double,
                                 r8: Double,
                                 r9: Double) {
  override def toString(): String = {
    "CalibrationParameters{ f(%f), kappa1(%f), p1(%f), p2(%f), Tx(%f), Ty(%f), Tz(%f), Rx(%f), Ry(%f), Rz(%f), r1(%f), r2(%f), r3(%f), r4(%f), r5(%f), r6(%f), r7(%f), r8(%f), r9(%f) }".format(f, kappa1, p1, p2, Tx, Ty, Tz, Rx, Ry, Rz, r1, r2, r3, r4, r5, r6, r7, r8, r9)
  }
}
