package faces.sampling.face.loggers

import java.io.File

import faces.color.RGBA
import faces.image.{PixelImage, PixelImageIO}
import faces.parameters.RenderParameter
import faces.parameters.io.RenderParametersIO
import faces.sampling.face.ParametricImageRenderer
import scalismo.sampling.loggers.{AcceptRejectLogger, ChainStateLogger}
import scalismo.sampling.{DistributionEvaluator, ProposalGenerator}

/**
 * Writes the rendering of every logged state to `directory/<prefix><n>.png`, n counting the logged states from 0;
 * with a background, the rendering is drawn over it by its alpha.
 */
case class ImageRenderLogger(renderer: ParametricImageRenderer[RGBA], directory: File, prefix: String,
                             background: Option[PixelImage[RGBA]] = None) extends ChainStateLogger[RenderParameter] {
  private var count = 0

  def withBackground(image: PixelImage[RGBA]): ImageRenderLogger = copy(background = Some(image))

  override def logState(sample: RenderParameter): Unit = {
    val rendering = renderer.renderImage(sample)
    val image = background.fold(rendering)(bg =>
      PixelImage(rendering.width, rendering.height, (x: Int, y: Int) => bg(x, y).toRGB.blend(rendering(x, y)).toRGBA))
    PixelImageIO.write(image, new File(directory, s"$prefix$count.png")).get
    count += 1
  }
}

/** Writes the best logged state, by `evaluator`, to `file` whenever a better one comes. */
case class ParametersFileBestLogger(evaluator: DistributionEvaluator[RenderParameter], file: File) extends ChainStateLogger[RenderParameter] {
  private var best = Double.NegativeInfinity

  override def logState(sample: RenderParameter): Unit = {
    val value = evaluator.logValue(sample)
    if (value > best) {
      best = value
      RenderParametersIO.toFile(sample, file).get
    }
  }
}

/** Writes every accepted sample to `directory/<prefix><n>.rps`, n the number of the Metropolis-Hastings step from 0. */
case class ParametersFileLogger(directory: File, prefix: String) extends AcceptRejectLogger[RenderParameter] {
  private var step = 0

  override def accept(sample: RenderParameter, pValue: Double, generator: ProposalGenerator[RenderParameter], evaluator: DistributionEvaluator[RenderParameter]): Unit = {
    RenderParametersIO.toFile(sample, new File(directory, s"$prefix$step.rps")).get
    step += 1
  }

  override def reject(sample: RenderParameter, pValue: Double, generator: ProposalGenerator[RenderParameter], evaluator: DistributionEvaluator[RenderParameter]): Unit =
    step += 1
}

/** Passes the rendering of every logged state to `update` (e.g. to show it). */
class StateRenderLogger(renderer: ParametricImageRenderer[RGBA])(update: PixelImage[RGBA] => Unit) extends ChainStateLogger[RenderParameter] {
  override def logState(sample: RenderParameter): Unit = update(renderer.renderImage(sample))
}

object StateRenderLogger {
  def apply(renderer: ParametricImageRenderer[RGBA], update: PixelImage[RGBA] => Unit): StateRenderLogger = new StateRenderLogger(renderer)(update)
}
