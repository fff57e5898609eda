package faces.deluminate

import faces.color.RGBA
import faces.deluminate.SphericalHarmonicsSolver.IlluminatedPoint
import faces.image.PixelImage
import faces.parameters.{ParametricRenderer, RenderParameter, SphericalHarmonicsLight}
import faces.sampling.face.MoMoRenderer
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId, TriangleList, TriangleMesh3D}

/**
  * Estimates the environment light of `target` for given render parameters: the model instance of the parameters
  * is sampled on its surface, the visible samples are paired with the target colours at their image positions
  * (undone by the parameters' colour transform) and the light is solved for in the least-squares sense.
  */
case class SphericalHarmonicsOptimizer(renderer: MoMoRenderer, target: PixelImage[RGBA]) {

  def optimize(parameters: RenderParameter, sampler: TriangleMesh3D => IndexedSeq[(TriangleId, BarycentricCoordinates)]): SphericalHarmonicsLight = {
    val mesh = renderer.instance(parameters)
    val toImage = parameters.renderTransform
    val depth = new MeshSurfaceProperty[Double] {
      override def triangulation: TriangleList = mesh.shape.triangulation
      override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): Double = toImage(mesh.shape.position(triangleId, bcc)).z
    }
    val depthImage = ParametricRenderer.renderPropertyImage(parameters, mesh.shape, depth)
    val inverseColor = parameters.colorTransform.invert
    val points = sampler(mesh.shape).flatMap { case (t, bcc) =>
      val p = toImage(mesh.shape.position(t, bcc))
      val (x, y) = (math.round(p.x).toInt, math.round(p.y).toInt)
      // visible: inside the image and not behind the surface rendered there
      val visible = target.isDefinedAt(x, y) && depthImage.isDefinedAt(x, y) &&
        depthImage(x, y).exists(d => math.abs(d - p.z) <= 5e-3 * math.abs(p.z))
      if (!visible) None
      else {
        val normal = parameters.pose.modelTransform(mesh.shape.vertexNormals(t, bcc))
        Some(IlluminatedPoint(normal.normalize, inverseColor(target(x, y).toRGB), mesh.color(t, bcc).toRGB))
      }
    }
    SphericalHarmonicsSolver.solveSHSystemDeconvolve(points, SphericalHarmonicsLight.lambertKernel)
  }
}
