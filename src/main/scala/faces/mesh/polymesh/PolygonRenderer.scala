package faces.mesh.polymesh

import faces.render.{RenderBuffer, WindowTransform}
import scalismo.geometry._

object PolygonRenderer {

  /**
    * Render a 3D PolyMesh using a pixel shader into an image
    *
    * @param mesh          Mesh must be in camera coordinates that can be transformed directly to screen space
    * @param pointShader   Transforms points into screen coordinates.
    * @param pixelShader   Shader for color at each pixel.
    */
  def renderMesh[A](mesh: PolyMesh3D, pointShader: Point[_3D] => Point[_3D], pixelShader: (Int, PolyBCC) => A, buffer: RenderBuffer[A]): RenderBuffer[A] = {
    val screenTrafo = WindowTransform(buffer.width, buffer.height)
    // placeholders for projected points
    val points = Array.ofDim[Point[_3D]](mesh.domain.numberOfPoints)

    // project all vertices to screen, not all might be used
    for (pId <- mesh.domain.pointIds) {
      // project to screen coordinates
      points(pId.id) = screenTrafo(pointShader(mesh.domain.point(pId)))
    }

    // render all faces
    for (fid <- mesh.faceList.faceIds) {
      val f = mesh.faceList.face(fid)
      val pointsImg = f.pointIds.map(points(_))
      rasterPolygon(fid, pointsImg, pointShader, pixelShader, buffer)
    }

    buffer
  }

  def rasterPolygon[A](faceId: Int, points: IndexedSeq[Point[_3D]], pointShader: Point[_3D] => Point[_3D], pixelShader: (Int, PolyBCC) => A, buffer: RenderBuffer[A]): Unit = {
    val n = points.size

    // Bounding box in whole pixel coordinates, truncated by toInt.
    val minX = points.foldLeft( Double.PositiveInfinity) { (minV, p) => math.min(minV, p.x)}.toInt
    val maxX = points.foldLeft(Double.NegativeInfinity) { (minV, p) => math.max(minV, p.x)}.toInt
    val minY = points.foldLeft( Double.PositiveInfinity) { (minV, p) => math.min(minV, p.y)}.toInt
    val maxY = points.foldLeft(Double.NegativeInfinity) { (minV, p) => math.max(minV, p.y)}.toInt

    // a pixel is inside the projected polygon if it lies on the inner side of every edge
    def inPoly(x: Int, y: Int) = {
      var i = 0
      var left = true
      var next = 0
      // Stops at the first edge that has the pixel on its outer side.
      while (i < points.size && left) {
        next = (i + 1) % n
        // Edge cross pixel offset; a non-negative result on every edge holds for one winding only,
        // so faces wound the other way draw nothing.
        left = left && ((points(next).x - points(i).x) * (y - points(i).y) - (points(next).y - points(i).y) * (x - points(i).x) >= 0.0)
        i += 1
      }
      left
    }

    val points2D = points.map{ p => Point(p.x, p.y)}
    val zValues =  points.map{ p => p.z}

    // render screen space bounding box, project into mesh, skip pixel outside of projected mesh or outside screen
    for (y <- minY to maxY; x <- minX to maxX) {
      if (inPoly(x, y) && buffer.isDefinedAt(x,y)) {
        // Weights come from 2D screen positions, so values interpolate linearly in screen space.
        val screenBCC = PolyBCC.pointInPolyFace2D(Point(x, y), points2D)
        // interpolating Z screen coordinates makes  the image plane the front clipping plane
        val z = screenBCC.interpolate(zValues)
        // y pointing up in buffer coordinates, but down in image coordinates, so flip y
        buffer.update(x, buffer.height - 1 - y, z, pixelShader(faceId, screenBCC))
      }
    }
  }
}
