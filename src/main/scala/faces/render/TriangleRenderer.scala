package faces.render

import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{BarycentricCoordinates, TriangleId, TriangleMesh3D}

/** Draws triangle meshes into a render buffer. */
object TriangleRenderer {

  /** Renders all triangles, projected by `pointShader` and mapped to the buffer's image by a window transform. */
  def renderMesh[A](mesh: TriangleMesh3D, pointShader: PointShader, pixelShader: PixelShader[A], buffer: RenderBuffer[A]): RenderBuffer[A] =
    renderMesh(mesh, (_: TriangleId) => true, pointShader, WindowTransform(buffer.width, buffer.height), pixelShader, buffer)

  /**
    * Renders the triangles accepted by `triangleFilter`. Vertices go through `pointShader` (to normalized device
    * coordinates) and `screenTransform` (to window coordinates, y up, as [[WindowTransform]]). A pixel is drawn where
    * its centre lies in the projected triangle and its depth lies in [-1, 1], at image row `height - 1 - y`; the
    * barycentric coordinates passed to the pixel shader are interpolated linearly in the image.
    */
  def renderMesh[A](mesh: TriangleMesh3D,
                    triangleFilter: TriangleId => Boolean,
                    pointShader: PointShader,
                    screenTransform: Transform3D,
                    pixelShader: PixelShader[A],
                    buffer: RenderBuffer[A]): RenderBuffer[A] = {
    val screenPoints = mesh.pointSet.pointSequence.map(p => screenTransform(pointShader(p)))
    for (tId <- mesh.triangulation.triangleIds if triangleFilter(tId)) {
      val t = mesh.triangulation.triangle(tId)
      val (p1, p2, p3) = (screenPoints(t.ptId1.id), screenPoints(t.ptId2.id), screenPoints(t.ptId3.id))
      rasterTriangle(p1, p2, p3, buffer.width, buffer.height) { (x, y, bcc) =>
        val z = bcc.a * p1.z + bcc.b * p2.z + bcc.c * p3.z
        val row = buffer.height - 1 - y // window y points up, image y down
        if (z >= -1.0 && z <= 1.0) buffer.update(x, row, z, pixelShader(tId, bcc, Point(x, row, z)))
      }
    }
    buffer
  }

  /**
    * Calls `f(x, y, bcc)` for every pixel (x, y) of a width x height image whose centre (at integer coordinates)
    * lies inside the triangle (x and y of p1, p2, p3), with the pixel's barycentric coordinates in the triangle.
    * Both windings are drawn; degenerate triangles draw nothing.
    */
  def rasterTriangle(p1: Point[_3D], p2: Point[_3D], p3: Point[_3D], width: Int, height: Int)(f: (Int, Int, BarycentricCoordinates) => Unit): Unit = {
    val det = (p2.y - p3.y) * (p1.x - p3.x) + (p3.x - p2.x) * (p1.y - p3.y)
    if (det != 0.0 && !det.isNaN) {
      val minX = math.max(0, math.ceil(math.min(p1.x, math.min(p2.x, p3.x))).toInt)
      val maxX = math.min(width - 1, math.floor(math.max(p1.x, math.max(p2.x, p3.x))).toInt)
      val minY = math.max(0, math.ceil(math.min(p1.y, math.min(p2.y, p3.y))).toInt)
      val maxY = math.min(height - 1, math.floor(math.max(p1.y, math.max(p2.y, p3.y))).toInt)
      var y = minY
      while (y <= maxY) {
        var x = minX
        while (x <= maxX) {
          val a = ((p2.y - p3.y) * (x - p3.x) + (p3.x - p2.x) * (y - p3.y)) / det
          val b = ((p3.y - p1.y) * (x - p3.x) + (p1.x - p3.x) * (y - p3.y)) / det
          val c = 1.0 - a - b
          if (a >= 0 && b >= 0 && c >= 0) f(x, y, BarycentricCoordinates(a, b, c))
          x += 1
        }
        y += 1
      }
    }
  }
}

/** Triangle filters for `TriangleRenderer.renderMesh`: true keeps a triangle. */
object TriangleFilters {

  /** Keeps triangles whose front side (by the right-hand rule on their winding) faces the point `eye`. */
  def backfaceCullingFilter(mesh: TriangleMesh3D, eye: Point[_3D]): TriangleId => Boolean = (tId: TriangleId) => {
    val t = mesh.triangulation.triangle(tId)
    val (p1, p2, p3) = (mesh.pointSet.point(t.ptId1), mesh.pointSet.point(t.ptId2), mesh.pointSet.point(t.ptId3))
    val normal = (p2 - p1).crossproduct(p3 - p1)
    normal.dot(eye - p1) > 0
  }

  /** Keeps triangles that lie wholly on the side of the plane (through `point`) that `normal` points to. */
  def clippingFilter(mesh: TriangleMesh3D, point: Point[_3D], normal: Vector[_3D]): TriangleId => Boolean = (tId: TriangleId) => {
    mesh.triangulation.triangle(tId).pointIds.forall(id => (mesh.pointSet.point(id) - point).dot(normal) >= 0)
  }
}
