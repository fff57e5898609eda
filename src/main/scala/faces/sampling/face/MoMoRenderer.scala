package faces.sampling.face

import faces.color.RGBA
import faces.image.PixelImage
import faces.landmarks.TLMSLandmark2D
import faces.mesh.VertexColorMesh3D
import faces.momo.{MoMo, MoMoExpress}
import faces.parameters.{MoMoExpressInstance, MoMoInstance, ParametricRenderer, RenderParameter}
import scalismo.geometry.Point

/**
 * Renders the instance of a morphable model that the parameters' render object (a MoMoInstance) describes,
 * over `clearColor`. Landmarks follow the model's landmark vertices.
 */
class MoMoRenderer(val model: MoMo, val clearColor: RGBA) extends ParametricImageRenderer[RGBA] with ParametricLandmarksRenderer {

  /** The model instance of the parameters' render object. */
  def instance(parameters: RenderParameter): VertexColorMesh3D = parameters.renderObject match {
    case m: MoMoInstance => model.instance(m.coefficients)
    case o => throw new IllegalArgumentException(s"MoMoRenderer needs a MoMoInstance, got $o")
  }

  override def renderImage(parameters: RenderParameter): PixelImage[RGBA] = {
    val mesh = instance(parameters)
    ParametricRenderer.renderParameterMesh(parameters, mesh.shape, mesh.color, mesh.shape.vertexNormals, clearColor)
  }

  private lazy val landmarkPointIds = model.landmarks.keys.flatMap(id => model.landmarkPointId(id).map(id -> _)).toMap

  override def hasLandmarkId(lmId: String): Boolean = landmarkPointIds.contains(lmId)

  override def renderLandmark(lmId: String, parameters: RenderParameter): Option[TLMSLandmark2D] =
    landmarkPointIds.get(lmId).map { id =>
      val p = parameters.renderTransform(instance(parameters).shape.pointSet.point(id))
      TLMSLandmark2D(lmId, Point(p.x, p.y), visible = true)
    }

  /**
   * This renderer with its last results remembered: images by parameters, model instances by render object
   * (so landmarks of the same instance in other poses are cheap).
   */
  def cached: MoMoRenderer = new MoMoRenderer(model, clearColor) {
    private val images = new LastValues[RenderParameter, PixelImage[RGBA]](4)
    private val instances = new LastValues[AnyRef, VertexColorMesh3D](4)
    private val outer = MoMoRenderer.this

    override def instance(parameters: RenderParameter): VertexColorMesh3D =
      instances(parameters.renderObject.asInstanceOf[AnyRef], outer.instance(parameters))
    override def renderImage(parameters: RenderParameter): PixelImage[RGBA] = images(parameters, super.renderImage(parameters))
  }
}

object MoMoRenderer {
  def apply(model: MoMo, clearColor: RGBA): MoMoRenderer = new MoMoRenderer(model, clearColor)
}

/** A [[MoMoRenderer]] for the expression model: MoMoExpressInstance render objects, or MoMoInstance ones (neutral). */
class MoMoExpressRenderer(val expressModel: MoMoExpress, clearColor: RGBA) extends MoMoRenderer(expressModel.momo, clearColor) {
  override def instance(parameters: RenderParameter): VertexColorMesh3D = parameters.renderObject match {
    case e: MoMoExpressInstance => expressModel.instance(e.coefficients)
    case _ => super.instance(parameters)
  }
}

object MoMoExpressRenderer {
  def apply(model: MoMoExpress, clearColor: RGBA): MoMoExpressRenderer = new MoMoExpressRenderer(model, clearColor)
}

/** Remembers the values of the last `size` keys; safe for use from several threads. */
private[face] class LastValues[K, V](size: Int) {
  private val map = new java.util.LinkedHashMap[K, V](2 * size, 0.75f, true) {
    override def removeEldestEntry(e: java.util.Map.Entry[K, V]): Boolean = this.size > LastValues.this.size
  }

  def apply(key: K, compute: => V): V = map.synchronized(Option(map.get(key))).getOrElse {
    val value = compute
    map.synchronized(map.put(key, value))
    value
  }
}
