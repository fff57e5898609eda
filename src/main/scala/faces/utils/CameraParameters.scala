/*
 * Groups two Int and seven Double values; toString prints the Ints with %d and the Doubles with
 * %f.
 */
package faces.utils

case class CameraParameters(Ncx: Int, Nfx: Int, dx: Double, dy: Double, dpx: Double, dpy: Double, Cx: Double, Cy: Double, sx: Double) {
  override def toString() = {
    "CameraParameters{ Ncx(%d), Nfx(%d), dx(%f), dy(%f), dpx(%f), dpy(%f), Cx(%f), Cy(%f), sx(%f) }".format(Ncx, Nfx, dx, dy, dpx, dpy, Cx, Cy, sx)
  }
}
