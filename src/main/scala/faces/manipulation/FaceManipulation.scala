package faces.manipulation

import breeze.linalg.DenseVector
import faces.color.RGBA
import faces.image.{AccessMode, PixelImage}
import faces.mesh.VertexColorMesh3D
import faces.momo.{MoMo, MoMoCoefficients, PCAModel}
import faces.parameters.{ParametricRenderer, RenderParameter}
import faces.warp.{ImageWarper, WarpExtrapolator}
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{SurfacePointProperty, TriangleMesh3D}

/**
  * Changes faces along a direction of a morphable model: a coefficient vector whose model deformation
  * (instance minus mean) is added to a mesh in the model's correspondence, scaled by a factor.
  */
object FaceManipulation {

  /** per-vertex change of a model part for the coefficients */
  private def deformation(model: PCAModel, coefficients: DenseVector[Double], factor: Double): Int => Vector[_3D] = {
    val d = (model.instanceVector(coefficients) - model.mean) * factor
    i => Vector(d(3 * i), d(3 * i + 1), d(3 * i + 2))
  }

  def manipulateShapeMesh(mesh: TriangleMesh3D, momo: MoMo, v: MoMoCoefficients, factor: Double): TriangleMesh3D = {
    val d = deformation(momo.shape, v.shape, factor)
    TriangleMesh3D(mesh.pointSet.pointSequence.zipWithIndex.map { case (p, i) => p + d(i) }, mesh.triangulation)
  }

  def manipulateColorMesh(mesh: VertexColorMesh3D, momo: MoMo, v: MoMoCoefficients, shapeFactor: Double, colorFactor: Double): VertexColorMesh3D = {
    val d = deformation(momo.color, v.color, colorFactor)
    val colors = mesh.color.pointData.zipWithIndex.map { case (c, i) => RGBA(c.r + d(i).x, c.g + d(i).y, c.b + d(i).z, c.a) }
    VertexColorMesh3D(manipulateShapeMesh(mesh.shape, momo, v, shapeFactor), SurfacePointProperty(mesh.shape.triangulation, colors))
  }

  /**
    * The photo `target`, of which `mesh` is the fit under `parameter`, with the face manipulated by `coefficients`:
    * the image is warped such that the face moves with the changed shape (the displacement field, known where the
    * manipulated face is seen, is completed by `extrapolator`), and the rendered change of the lit face colour is added.
    */
  def renderManipulation(parameter: RenderParameter, mesh: VertexColorMesh3D, target: PixelImage[RGBA], momo: MoMo,
                         coefficients: MoMoCoefficients, extrapolator: WarpExtrapolator): PixelImage[RGBA] = {
    val manipulated = manipulateColorMesh(mesh, momo, coefficients, 1.0, 1.0)
    def imagePoints(m: TriangleMesh3D) = m.pointSet.pointSequence.map { p => val q = parameter.renderTransform(p); Point(q.x, q.y) }
    // at a pixel of the manipulated face, the warped image shows the photo where that surface point was before
    val offsets = imagePoints(mesh.shape).zip(imagePoints(manipulated.shape)).map { case (o, m) => o - m }
    val field = ParametricRenderer.renderPropertyImage(parameter, manipulated.shape, SurfacePointProperty(manipulated.shape.triangulation, offsets))
    val warped = ImageWarper.warpImage(target.withAccessMode(AccessMode.Repeat()), extrapolator(field))
    // colour change: the manipulated face rendered with its new and with its old colours
    val newColor = ParametricRenderer.renderParameterVertexColorMesh(parameter, manipulated)
    val oldColor = ParametricRenderer.renderParameterVertexColorMesh(parameter, manipulated.copy(color = mesh.color))
    PixelImage(warped.domain, (x: Int, y: Int) => {
      val (w, n, o) = (warped(x, y), newColor(x, y), oldColor(x, y))
      if (n.a > 0 && o.a > 0) RGBA(w.r + n.r - o.r, w.g + n.g - o.g, w.b + n.b - o.b, w.a).clamped else w
    })
  }
}
