/*
 * Counts, for each landmark tag, how often a sampling run places that landmark on each pixel of
 * the target image. The base class keeps one zero-filled buffer per tag, sized like the target.
 * `add` renders every tag's landmark for a sample and increments the pixel under it. The two
 * subclasses call `add` for accepted proposals only, or for every logged chain state.
 */
package faces.sampling.face.loggers

import faces.color.RGBA
import faces.image.{ImageBuffer, PixelImage}
import faces.parameters.RenderParameter
import faces.sampling.face.ParametricLandmarksRenderer
import scalismo.sampling.loggers.{AcceptRejectLogger, ChainStateLogger}
import scalismo.sampling.{DistributionEvaluator, ProposalGenerator}

/** Counts, per landmark tag, how often the logged samples put the landmark on each pixel of the target. */
abstract class LMMapsLogger(tags: Set[String], renderer: ParametricLandmarksRenderer, target: PixelImage[RGBA]) {
  /**
   * The map is filled when the logger is built and is mutated in place, so callers read the counts
   * from these same buffers after the run.
   */
  val outMaps: Map[String, ImageBuffer[Double]] =
    tags.map(tag => tag -> ImageBuffer.makeInitializedBuffer(target.width, target.height)(0.0)).toMap

  protected def add(sample: RenderParameter): Unit = for (tag <- tags; lm <- renderer.renderLandmark(tag, sample)) {
    // Coordinates are rounded to the nearest pixel, so (10.4, 20.6) counts at (10, 21). A point
    // outside the image is dropped, and a tag for which the renderer returns None adds nothing.
    val (x, y) = (math.round(lm.point.x).toInt, math.round(lm.point.y).toInt)
    val map = outMaps(tag)
    if (x >= 0 && y >= 0 && x < map.width && y < map.height) map(x, y) = map(x, y) + 1
  }
}

/** Landmark maps of the accepted samples. */
class LMMapsARLogger(tags: Set[String], renderer: ParametricLandmarksRenderer, target: PixelImage[RGBA])
  extends LMMapsLogger(tags, renderer, target) with AcceptRejectLogger[RenderParameter] {
  override def accept(sample: RenderParameter, pValue: Double, generator: ProposalGenerator[RenderParameter], evaluator: DistributionEvaluator[RenderParameter]): Unit = add(sample)

  /**
   * A rejected proposal leaves the maps unchanged.
   */
  override def reject(sample: RenderParameter, pValue: Double, generator: ProposalGenerator[RenderParameter], evaluator: DistributionEvaluator[RenderParameter]): Unit = ()
}

/** Landmark maps of the chain's states. */
class LMMapsStateLogger(tags: Set[String], renderer: ParametricLandmarksRenderer, target: PixelImage[RGBA])
  extends LMMapsLogger(tags, renderer, target) with ChainStateLogger[RenderParameter] {
  override def logState(sample: RenderParameter): Unit = add(sample)
}
