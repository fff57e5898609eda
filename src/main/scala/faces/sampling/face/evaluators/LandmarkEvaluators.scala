package faces.sampling.face.evaluators

import faces.image.PixelImage
import faces.landmarks.TLMSLandmark2D
import faces.parameters.RenderParameter
import faces.sampling.face.ParametricLandmarksRenderer
import scalismo.geometry.{Dim, Point, _2D}
import scalismo.sampling.DistributionEvaluator

/** Landmark sets scored point by point, as independent; only ids present in both sets count. */
case class IndependentLandmarksEvaluator[D <: Dim](pointEvaluator: PairEvaluator[Point[D]]) {

  def logValue(reference: Map[String, Point[D]], sample: Map[String, Point[D]]): Double =
    sample.collect { case (id, p) if reference.contains(id) => pointEvaluator.logValue(reference(id), p) }.sum

  /** Scores 2D landmark sets against the `target` landmarks. */
  def toDistributionEvaluator(target: Map[String, TLMSLandmark2D])(implicit is2D: Point[_2D] =:= Point[D]): DistributionEvaluator[Map[String, TLMSLandmark2D]] = {
    def points(lms: Map[String, TLMSLandmark2D]) = lms.map { case (id, lm) => id -> is2D(lm.point) }
    val targetPoints = points(target)
    new DistributionEvaluator[Map[String, TLMSLandmark2D]] {
      override def logValue(sample: Map[String, TLMSLandmark2D]): Double = IndependentLandmarksEvaluator.this.logValue(targetPoints, points(sample))
    }
  }
}

/** Scores render parameters by the image positions of the landmarks `ids` they render. */
case class LandmarksRendererEvaluator(ids: Set[String],
                                      renderer: ParametricLandmarksRenderer,
                                      landmarksEvaluator: DistributionEvaluator[Map[String, TLMSLandmark2D]])
  extends DistributionEvaluator[RenderParameter] {
  override def logValue(sample: RenderParameter): Double =
    landmarksEvaluator.logValue(ids.flatMap(id => renderer.renderLandmark(id, sample).map(id -> _)).toMap)
}

/** Scores render parameters by each rendered landmark's position, with one point evaluator per tag. */
class LandmarksEvaluator(tags: Set[String],
                         renderer: ParametricLandmarksRenderer,
                         evaluators: Map[String, DistributionEvaluator[Point[_2D]]]) extends DistributionEvaluator[RenderParameter] {
  override def logValue(sample: RenderParameter): Double =
    tags.toSeq.flatMap(tag => renderer.renderLandmark(tag, sample).map(lm => evaluators(tag).logValue(lm.point))).sum
}

/**
 * A landmark position scored by a detector's log-probability map (one value per pixel). The position may be off
 * by a Gaussian tolerance of `sdev` pixels: the value is the best of logMap(q) - |q - p|² / (2 sdev²) over pixels
 * q within 3 sdev. Positions with no pixel in reach get the map's lowest value.
 */
class LandmarksMapEvaluator(sdev: Double, logMap: PixelImage[Double]) extends DistributionEvaluator[Point[_2D]] {
  private lazy val lowest = (for (x <- 0 until logMap.width; y <- 0 until logMap.height) yield logMap(x, y)).min

  override def logValue(p: Point[_2D]): Double = {
    val r = math.ceil(3 * sdev).toInt
    val (cx, cy) = (math.round(p.x).toInt, math.round(p.y).toInt)
    val values = for {
      x <- math.max(0, cx - r) to math.min(logMap.width - 1, cx + r)
      y <- math.max(0, cy - r) to math.min(logMap.height - 1, cy + r)
    } yield logMap(x, y) - ((x - p.x) * (x - p.x) + (y - p.y) * (y - p.y)) / (2 * sdev * sdev)
    if (values.isEmpty) lowest else values.max
  }
}
