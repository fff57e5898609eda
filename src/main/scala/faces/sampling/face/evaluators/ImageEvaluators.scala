package faces.sampling.face.evaluators

import faces.color.{RGB, RGBA}
import faces.image.PixelImage
import faces.parameters.RenderParameter
import faces.sampling.face.ParametricImageRenderer
import scalismo.sampling.DistributionEvaluator

/**
 * Likelihood of a rendered image given the target, pixels taken as independent: where the rendering covers the
 * pixel (alpha 1) the target colour is scored by `foreground` around the rendered colour, elsewhere by the
 * `background` model alone; partly covered pixels mix both by alpha.
 */
case class IndependentPixelEvaluator(foreground: PairEvaluator[RGB], background: DistributionEvaluator[RGB])
  extends PairEvaluator[PixelImage[RGBA]] {

  override def logValue(target: PixelImage[RGBA], sample: PixelImage[RGBA]): Double = {
    require(target.width == sample.width && target.height == sample.height, "target and sample differ in size")
    var sum = 0.0
    for (x <- 0 until target.width; y <- 0 until target.height) {
      val t = target(x, y).toRGB
      val s = sample(x, y)
      if (s.a > 0) sum += s.a * foreground.logValue(s.toRGB, t)
      if (s.a < 1) sum += (1 - s.a) * background.logValue(t)
    }
    sum
  }
}

/** Scores render parameters by the image they render. */
case class ImageRendererEvaluator(renderer: ParametricImageRenderer[RGBA], imageEvaluator: DistributionEvaluator[PixelImage[RGBA]])
  extends DistributionEvaluator[RenderParameter] {
  override def logValue(sample: RenderParameter): Double = imageEvaluator.logValue(renderer.renderImage(sample))
}
