package faces.render

import faces.color.{ColorSpaceOperations, RGBA}
import faces.image.{AccessMode, PixelImage}
import scalismo.geometry.Point
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId, TriangleList, TriangleMesh3D}

/** Colours of a mesh taken from an image it was fitted to. */
object TextureExtraction {

  /**
    * The image's colour (interpolated bilinearly) at the projection of every surface point that is visible, that is,
    * inside the image and not hidden by another part of the mesh; None elsewhere.
    */
  def imageAsSurfaceProperty(mesh: TriangleMesh3D, pointShader: PointShader, image: PixelImage[RGBA])
                            (implicit ops: ColorSpaceOperations[RGBA]): MeshSurfaceProperty[Option[RGBA]] = {
    val window = WindowTransform(image.width, image.height)
    // depth of the nearest surface at every pixel
    lazy val depth = {
      val buffer = ZBuffer[Double](image.width, image.height, Double.PositiveInfinity)
      TriangleRenderer.renderMesh[Double](mesh, pointShader, PixelShader[Double]((_, _) => 0.0), buffer)
      buffer
    }
    val sample = image.withAccessMode(AccessMode.Repeat()).interpolate(ops)
    new MeshSurfaceProperty[Option[RGBA]] {
      override def triangulation: TriangleList = mesh.triangulation

      override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): Option[RGBA] = {
        val w = window(pointShader(mesh.position(triangleId, bcc)))
        val p = Point(w.x, image.height - 1 - w.y, w.z) // image coordinates: y down
        val (x, y) = (math.round(p.x).toInt, math.round(p.y).toInt)
        // visible: no surface is clearly in front of the point at its pixel (tolerance for depth interpolation)
        if (depth.isDefinedAt(x, y) && p.z >= -1 && p.z <= 1 && p.z <= depth.depthAt(x, y) + 1e-3) Some(sample(p.x, p.y))
        else None
      }
    }
  }

  /** As `imageAsSurfaceProperty`, with transparent black where the surface is not visible in the image. */
  def imageAsTexture(mesh: TriangleMesh3D, pointShader: PointShader, image: PixelImage[RGBA],
                     ops: ColorSpaceOperations[RGBA] = RGBA.RGBAOperations): MeshSurfaceProperty[RGBA] =
    imageAsSurfaceProperty(mesh, pointShader, image)(ops).map(_.getOrElse(RGBA.BlackTransparent))
}
