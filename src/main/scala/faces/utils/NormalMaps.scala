package faces.utils

import faces.image.{AccessMode, PixelImage}
import faces.mesh.TextureMappedProperty
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId, TriangleList}

/** Normal maps: normals stored in textures, in the tangent space of the texture mapping or on the surface. */
object NormalMaps {

  /**
    * Tangent-space normal map of a height map: the normal of the surface z = h(u, v), with heights in units of the
    * texture coordinates (u to the right, v upwards, both running over [0, 1] across the texture).
    * Slopes are central differences; at the borders the border texel repeats.
    */
  def normalMapFromHeightMap(heightMap: TextureMappedProperty[Double]): TextureMappedProperty[Vector[_3D]] = {
    val h = heightMap.texture.withAccessMode(AccessMode.Repeat())
    val (w, hh) = (h.width, h.height)
    val normals = PixelImage(h.domain, (x: Int, y: Int) => {
      val dhdu = (h(x + 1, y) - h(x - 1, y)) / 2.0 * w
      // image rows run against v
      val dhdv = -(h(x, y + 1) - h(x, y - 1)) / 2.0 * hh
      Vector(-dhdu, -dhdv, 1.0).normalize
    })
    TextureMappedProperty(heightMap.triangulation, heightMap.textureMapping, normals)
  }

  /**
    * Bakes a tangent-space normal map into a texture of surface normals (in the frame of `positions`): the map's
    * x and y axes follow the directions of growing u and v on each triangle, its z axis the surface normal `normals`.
    * Texels the mapping does not cover get the zero vector.
    */
  def normalMapOnSurface(positions: MeshSurfaceProperty[Point[_3D]],
                         normals: MeshSurfaceProperty[Vector[_3D]],
                         normalMap: TextureMappedProperty[Vector[_3D]]): TextureMappedProperty[Vector[_3D]] = {
    val triangulation: TriangleList = normalMap.triangulation
    // per triangle: directions of growing u and v on the surface (unnormalised), None for a degenerate mapping
    val tangents: IndexedSeq[Option[(Vector[_3D], Vector[_3D])]] = triangulation.triangleIds.map { t =>
      val Seq(p1, p2, p3) = (0 until 3).map(i => positions(t, BarycentricCoordinates.canonical(i)))
      val Seq(t1, t2, t3) = (0 until 3).map(i => normalMap.textureMapping(t, BarycentricCoordinates.canonical(i)))
      val (e1, e2) = (p2 - p1, p3 - p1)
      val (du1, dv1, du2, dv2) = (t2.x - t1.x, t2.y - t1.y, t3.x - t1.x, t3.y - t1.y)
      val det = du1 * dv2 - du2 * dv1
      if (det == 0.0) None
      else Some(((e1 * dv2 - e2 * dv1) / det, (e2 * du1 - e1 * du2) / det))
    }

    val surfaceNormals = new MeshSurfaceProperty[Vector[_3D]] {
      override def triangulation: TriangleList = normalMap.triangulation
      override def onSurface(t: TriangleId, bcc: BarycentricCoordinates): Vector[_3D] = {
        val n = normals(t, bcc).normalize
        tangents(t.id) match {
          case None => n
          case Some((tu, tv)) =>
            // orthonormal frame around n, keeping the handedness of (u, v, n)
            val u = (tu - n * n.dot(tu)).normalize
            val nu = n.crossproduct(u)
            val v = if (nu.dot(tv) < 0.0) nu * -1.0 else nu
            val m = normalMap(t, bcc)
            (u * m(0) + v * m(1) + n * m(2)).normalize
        }
      }
    }
    TextureMappedProperty.fromSurfaceProperty(surfaceNormals, triangulation, normalMap.textureMapping,
      normalMap.texture.domain, Vector(0.0, 0.0, 0.0))
  }
}
