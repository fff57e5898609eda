package faces.render

import faces.color.ColorSpaceOperations
import scalismo.geometry.{Point, _3D}
import scalismo.mesh.{BarycentricCoordinates, TriangleId}

/** Maps a model point to normalized device coordinates (x, y, z in [-1, 1] inside the view, smaller z nearer). */
trait PointShader {
  def apply(p: Point[_3D]): Point[_3D]
}

/**
  * Value of a rendered pixel, from the triangle it shows, the barycentric coordinates on that triangle and the
  * pixel's screen coordinates (image x and y, depth z).
  */
trait PixelShader[A] {
  def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): A

  /** Per-pixel product of the two shaders' values. */
  def *(other: PixelShader[A])(implicit ops: ColorSpaceOperations[A]): PixelShader[A] = combine(other)(ops.multiply)

  /** Per-pixel sum of the two shaders' values. */
  def +(other: PixelShader[A])(implicit ops: ColorSpaceOperations[A]): PixelShader[A] = combine(other)(ops.add)

  private def combine(other: PixelShader[A])(f: (A, A) => A): PixelShader[A] = {
    val self = this
    new PixelShader[A] {
      override def apply(t: TriangleId, bcc: BarycentricCoordinates, s: Point[_3D]): A = f(self(t, bcc, s), other(t, bcc, s))
    }
  }
}

object PixelShader {
  /** Shader that depends only on the surface point. */
  def apply[A](f: (TriangleId, BarycentricCoordinates) => A): PixelShader[A] = new PixelShader[A] {
    override def apply(t: TriangleId, bcc: BarycentricCoordinates, s: Point[_3D]): A = f(t, bcc)
  }
}
