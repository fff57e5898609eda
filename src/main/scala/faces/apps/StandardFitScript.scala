package faces.apps

import faces.color.RGBA
import faces.mesh.MeshSurfaceSampling
import faces.momo.MoMo
import faces.parameters.{MoMoInstance, RenderParameter}
import faces.sampling.face.MoMoRenderer
import faces.sampling.face.evaluators.PriorEvaluators.{GaussianShapePrior, GaussianTexturePrior}
import faces.sampling.face.proposals._
import scalismo.sampling.evaluators.ProductEvaluator

import scala.util.Random

object StandardFitScript {

  /**
   * Fits the neutral model to one image as ExpressionFitScript fits the expression model (see Helpers.fit for the
   * stages and the files written to `outputDir`, which must exist), starting from RenderParameter.defaultSquare
   * with 50 shape and 50 colour coefficients. The GUI's texture view applies the fitted coefficients to
   * `recoMoMoFace12ToBFM`.
   */
  def fit(targetFn: String,
          lmFn: String,
          outputDir: String,
          model: MoMo,
          recoMoMoFace12ToBFM: MoMo,
          visualizationEnabled: Boolean): Option[RenderParameter] = {
    implicit val rnd: Random = new Random(1024L)
    val (target, targetLM) = Helpers.readTarget(targetFn, lmFn, outputDir)
    val init = RenderParameter.defaultSquare.adaptToImageSize(target.domain)
    val start = init.copy(renderObject = init.renderObject match {
      case m: MoMoInstance => m.withNumberOfCoefficients(50, 50)
      case o => throw new Exception(s"expected a MoMoInstance, got $o")
    })
    val coefficients = (p: RenderParameter) => p.renderObject match {
      case m: MoMoInstance => m.coefficients
      case o => throw new Exception(s"expected a MoMoInstance, got $o")
    }
    val best = Helpers.fit(target, targetLM, outputDir, visualizationEnabled,
      MoMoRenderer(model, RGBA.BlackTransparent).cached, start,
      ProductEvaluator(GaussianShapePrior(0.0, 1.0), GaussianTexturePrior(0.0, 1.0)),
      Seq(Helpers.coefficientsProposal(GaussianMoMoShapeProposal(_), GaussianMoMoShapeCaricatureProposal(_)),
        Helpers.coefficientsProposal(GaussianMoMoColorProposal(_), GaussianMoMoColorCaricatureProposal(_))),
      MeshSurfaceSampling.sampleUniformlyOnSurface(100)(_),
      p => recoMoMoFace12ToBFM.instance(coefficients(p)).shape)
    Some(best)
  }
}
