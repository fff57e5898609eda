package faces.mesh

import faces.color.ColorSpaceOperations
import faces.image.{AccessMode, PixelImage, PixelImageDomain}
import faces.render.TriangleRenderer
import scalismo.geometry.{Point, _2D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId, TriangleList}
import scalismo.numerics.ValueInterpolator

/**
  * Surface property read from a texture image through texture coordinates (u, v) in [0, 1]: u runs along the image
  * rows from left to right and v against the row index, so that the image's top-left corner has (0, 1).
  * A texel is read as the nearest pixel; `TextureMappedProperty(triangulation, mapping, texture, ops)` interpolates
  * bilinearly instead.
  */
class TextureMappedProperty[A](val triangulation: TriangleList,
                               val textureMapping: MeshSurfaceProperty[Point[_2D]],
                               val texture: PixelImage[A]) extends MeshSurfaceProperty[A] {
  private val clamped = texture.withAccessMode(AccessMode.Repeat())

  /** The texture's value at image coordinates (x, y) (pixel centres at integers). */
  protected def texel(x: Double, y: Double): A = clamped(math.round(x).toInt, math.round(y).toInt)

  override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): A = {
    val p = TextureMappedProperty.uvToImageCoordinates(textureMapping(triangleId, bcc), texture.width, texture.height)
    texel(p.x, p.y)
  }
}

object TextureMappedProperty {
  def apply[A](triangulation: TriangleList, textureMapping: MeshSurfaceProperty[Point[_2D]], texture: PixelImage[A]): TextureMappedProperty[A] =
    new TextureMappedProperty(triangulation, textureMapping, texture)

  /** Texture read with bilinear interpolation, done with the colour operations `ops`. */
  def apply[A](triangulation: TriangleList, textureMapping: MeshSurfaceProperty[Point[_2D]], texture: PixelImage[A],
               ops: ColorSpaceOperations[A]): TextureMappedProperty[A] =
    new TextureMappedProperty(triangulation, textureMapping, texture) {
      private val interpolated = texture.withAccessMode(AccessMode.Repeat()).interpolate(ops)
      override protected def texel(x: Double, y: Double): A = interpolated(x, y)
    }

  /** Texture coordinates of image coordinates (x, y) in a width x height image (pixel centres at integers). */
  def imageCoordinatesToUV(p: Point[_2D], width: Int, height: Int): Point[_2D] =
    Point((p.x + 0.5) / width, 1.0 - (p.y + 0.5) / height)

  def uvToImageCoordinates(uv: Point[_2D], width: Int, height: Int): Point[_2D] =
    Point(uv.x * width - 0.5, (1.0 - uv.y) * height - 0.5)

  /**
    * Bakes `property` into a texture of size `domain` through `textureMapping`: each texel whose centre lies in a
    * triangle's texture-space image gets the property's value there; texels covered by no triangle get `default`.
    */
  def fromSurfaceProperty[A](property: MeshSurfaceProperty[A], triangulation: TriangleList,
                             textureMapping: MeshSurfaceProperty[Point[_2D]], domain: PixelImageDomain, default: A): TextureMappedProperty[A] = {
    val texels = Array.fill[Any](domain.length)(default)
    for (tId <- triangulation.triangleIds) {
      val Seq(p1, p2, p3) = (0 until 3).map { i =>
        val p = uvToImageCoordinates(textureMapping(tId, BarycentricCoordinates.canonical(i)), domain.width, domain.height)
        Point(p.x, p.y, 0.0)
      }
      TriangleRenderer.rasterTriangle(p1, p2, p3, domain.width, domain.height) { (x, y, bcc) =>
        texels(domain.index(x, y)) = property(tId, bcc)
      }
    }
    new TextureMappedProperty(triangulation, textureMapping, PixelImage(domain, (x: Int, y: Int) => texels(domain.index(x, y)).asInstanceOf[A]))
  }
}

/**
  * Values at triangle corners: corner i of triangle t has the value `vertexData(triangleVertexIndex(t)._i)`, so
  * that neighbouring triangles may have different values at a shared vertex. Interpolated inside each triangle.
  */
case class VertexPropertyPerTriangle[A](triangulation: TriangleList, triangleVertexIndex: IndexedSeq[(Int, Int, Int)], vertexData: IndexedSeq[A])
                                       (implicit interpolator: ValueInterpolator[A]) extends MeshSurfaceProperty[A] {
  override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): A = {
    val (i1, i2, i3) = triangleVertexIndex(triangleId.id)
    bcc.interpolateProperty(vertexData(i1), vertexData(i2), vertexData(i3))
  }
}

/** Per triangle, one of several properties: triangle t shows `properties(index(t))`. */
class IndirectProperty[A](val triangulation: TriangleList, val index: IndexedSeq[Int], val properties: IndexedSeq[MeshSurfaceProperty[A]])
  extends MeshSurfaceProperty[A] {
  override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): A = properties(index(triangleId.id))(triangleId, bcc)
}

/** The values of `inner` mapped by `f` (evaluated on access). */
class MappedSurfaceProperty[A, B](val inner: MeshSurfaceProperty[A], val f: A => B) extends MeshSurfaceProperty[B] {
  override def triangulation: TriangleList = inner.triangulation
  override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): B = f(inner(triangleId, bcc))
}
