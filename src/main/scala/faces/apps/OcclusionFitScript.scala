package faces.apps

import java.io.File

import faces.color.RGBA
import faces.image.PixelImageIO
import faces.mesh.{GravisMeshIO, MeshSurfaceSampling}
import faces.momo.MoMoExpress
import faces.parameters.{MoMoExpressInstance, MoMoInstance, RenderParameter}
import faces.sampling.face.{MoMoExpressRenderer, MoMoRenderer}
import faces.sampling.face.evaluators.PriorEvaluators._
import faces.sampling.face.proposals._
import scalismo.sampling.evaluators.ProductEvaluator

import scala.util.Random

object OcclusionFitScript {

  /**
   * The expression fit of ExpressionFitScript (see Helpers.fit for the stages and files; `outputDir` must exist),
   * made robust to occlusions of the face: the light is estimated only from surface points that the illumination
   * prior mask lets through. The mask (`illuminationPriorMaskPath`, a `.msh.gz` mesh of the model's reference
   * triangulation) holds per vertex, as its gray value, the probability that a point there may serve; where the face
   * is often occluded it is dark. Writes neutral.png, normalized.png and lee_normalized.png as ExpressionFitScript does.
   */
  def fit(targetFn: String,
          lmFn: String,
          outputDir: String,
          model: MoMoExpress,
          recoMoMoFace12ToBFM: MoMoExpress,
          guiEnabled: Boolean,
          illuminationPriorMaskPath: String): Option[RenderParameter] = {
    implicit val rnd: Random = new Random(1024L)
    val (target, targetLM) = Helpers.readTarget(targetFn, lmFn, outputDir)

    val mask = GravisMeshIO.readMSHMesh(new File(illuminationPriorMaskPath)).get
    require(mask.triangleMesh.triangulation == model.referenceMesh.triangulation, "the mask needs the model's triangulation")
    val prior = mask.vertexColorMesh.get.color
    require(prior.pointData.exists(_.gray > 0), "the illumination prior mask is black everywhere")
    // uniform surface points, each kept with the mask's probability, until there are 100
    val lightSampler = (mesh: scalismo.mesh.TriangleMesh3D) => Iterator.continually(MeshSurfaceSampling.sampleUniformlyOnSurface(100)(mesh))
      .flatten.filter { case (t, bcc) => rnd.nextDouble() < prior(t, bcc).gray }.take(100).toIndexedSeq

    val init = RenderParameter.defaultExpressionSquare.adaptToImageSize(target.domain)
    val start = init.copy(renderObject = init.renderObject match {
      case me: MoMoExpressInstance => me.withNumberOfCoefficients(50, 50, 5)
      case o => throw new Exception(s"expected a MoMoExpressInstance, got $o")
    })
    val best = Helpers.fit(target, targetLM, outputDir, guiEnabled, MoMoExpressRenderer(model, RGBA.BlackTransparent).cached, start,
      ProductEvaluator(GaussianShapePrior(0.0, 1.0), GaussianTexturePrior(0.0, 1.0), GaussianExpressionPrior(0.0, 1.0)),
      Seq(Helpers.coefficientsProposal(new GaussianMoMoExpressShapeProposal(_, rnd), new GaussianMoMoExpressShapeCaricatureProposal(_, rnd)),
        Helpers.coefficientsProposal(new GaussianMoMoExpressExpressionProposal(_, rnd), new GaussianMoMoExpressExpressionCaricatureProposal(_, rnd)),
        Helpers.coefficientsProposal(new GaussianMoMoExpressColorProposal(_, rnd), new GaussianMoMoExpressColorCaricatureProposal(_, rnd))),
      lightSampler,
      p => p.renderObject match {
        case e: MoMoExpressInstance => recoMoMoFace12ToBFM.instance(e.coefficients).shape
        case m: MoMoInstance => recoMoMoFace12ToBFM.momo.instance(m.coefficients).shape
        case o => throw new Exception(s"expected a MoMo[Express]Instance, got $o")
      })

    // the neutral face: with the fitted pose, with everything but the face from init, with init's pose and camera
    val neutral = best.renderObject match {
      case e: MoMoExpressInstance => e.toMoMoInstancePart
      case o => throw new Exception(s"expected a MoMoExpressInstance, got $o")
    }
    val momoRenderer = MoMoRenderer(model.momo, RGBA.BlackTransparent)
    for ((name, p) <- Seq("neutral" -> best.copy(renderObject = neutral), "normalized" -> init.copy(renderObject = neutral),
      "lee_normalized" -> best.copy(pose = init.pose, camera = init.camera, renderObject = neutral)))
      PixelImageIO.write(momoRenderer.renderImage(p), new File(outputDir, s"$name.png")).get
    Some(best)
  }
}
