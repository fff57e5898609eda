/*
 * Fits a morphable face model with expressions to one target image by Metropolis-Hastings
 * sampling, then writes the fitted renderings and parameter files into outputDir. Every proposal
 * and evaluator shares one cached renderer and one seeded random source. A pose-only chain scored
 * by landmark likelihood runs first. The full chain over pose, shape, expression, color transform,
 * texture and spherical-harmonics light then starts from the best landmark sample and is scored by
 * coefficient priors times image likelihood. An optional window shows live renderings, landmark
 * overlays and the target projected into the BFM texture map.
 */
package faces.apps

import java.io.File

import faces.color.{RGB, RGBA}
import faces.deluminate.SphericalHarmonicsOptimizer
import faces.gui._
import faces.gui.GUIBlock._
import faces.image._
import faces.landmarks.{LandmarksDrawer, TLMSLandmarksIO}
import faces.mesh.{GravisMeshIO, MeshSurfaceSampling, TextureMappedProperty}
import faces.momo.MoMoExpress
import faces.parameters.{MoMoExpressInstance, _}
import faces.parameters.io.RenderParametersIO
import faces.render.TextureExtraction
import faces.sampling.face.evaluators.PixelEvaluators._
import faces.sampling.face.evaluators.PointEvaluators.IsotropicGaussianPointEvaluator
import faces.sampling.face.evaluators.PriorEvaluators._
import faces.sampling.face.evaluators._
import faces.sampling.face.loggers._
import faces.sampling.face.proposals.ImageCenteredProposal.implicits._
import faces.sampling.face.proposals.ParameterProposals.implicits._
import faces.sampling.face.proposals.SphericalHarmonicsLightProposals._
import faces.sampling.face.proposals._
import faces.sampling.face.{MoMoExpressRenderer, MoMoRenderer, ParametricImageRenderer}
import faces.utils.Utilities._
import scalismo.geometry.{Vector, Vector3D, _2D}
import scalismo.sampling.algorithms.MetropolisHastings
import scalismo.sampling.evaluators.ProductEvaluator
import scalismo.sampling.evaluators.ProductEvaluator.implicits._
import scalismo.sampling.loggers.BestSampleLogger
import scalismo.sampling.loggers.AcceptRejectLoggerContainer.implicits._
import scalismo.sampling.loggers.ChainStateLoggerContainer.implicits._
import scalismo.sampling.proposals.{MetropolisFilterProposal, MixtureProposal}
import scalismo.sampling.proposals.MixtureProposal.implicits._

import scala.util.Random

object ExpressionFitScript {

  /**
   * Runs both chains in order and returns the best sample under allEval. That result is unwrapped
   * with get before it is returned, so an empty logger throws instead of returning None. Every
   * read, write and assert failure also throws.
   */
  def fit(targetFn: String,
          lmFn: String,
          outputDir: String,
          model: MoMoExpress,
          recoMoMoFace12ToBFM: MoMoExpress,
          guiEnabled: Boolean): Option[RenderParameter] = {

    // The fixed seed feeds the one generator that every proposal below is given, and it is
    // implicit for the library calls. The sampled sequence therefore depends on this value.
    val seed = 1024L
    implicit val rnd = new Random(seed)

    val target = PixelImageIO.read[RGBA](new File(targetFn)).get
    // Invisible landmarks are dropped here, so their ids never reach targetLM and the landmark
    // evaluator neither renders nor scores them.
    val targetLMList = TLMSLandmarksIO.read2D(new File(lmFn)).get.filter(_.visible)
    // Keyed by landmark id. If an id is repeated, toMap keeps the last entry.
    val targetLM = targetLMList.map(lm => (lm.id, lm)).toMap

    PixelImageIO.write(target, new File(outputDir + "/target.png")).get

    val meanFace12 = GravisMeshIO.readMSHMesh(new File("/export/faces/model/model2012.2/reference/mean2012_l7_face12.msh.gz")).get
    val uvMapMeanFace12 = meanFace12.getSingleTextureColor().get.textureMapping

    // texMapBFM comes from this mesh and is used only by the texture-extraction view in the GUI.
    val meanBFM = GravisMeshIO.readMSHMesh(new File("/export/faces/model/model2012.2/reference/mean2012_l7_bfm_pascaltex.msh.gz")).get
    val meanTextureBFM = meanBFM.getSingleTextureColor().get
    val texMapBFM = meanTextureBFM.textureMapping

    // texMapBFM indexes triangles of the mean BFM mesh, and the texture extraction applies it to
    // shapes of recoMoMoFace12ToBFM, so both triangulations must be identical or the UV lookup is
    // meaningless.
    assert(meanBFM.triangleMesh.triangulation == recoMoMoFace12ToBFM.momo.referenceMesh.triangulation)

    def printer(sample: RenderParameter) = {
      sample.renderObject match {
        case momo: MoMoInstance => println(s"${momo.coefficients.shape} ${momo.coefficients.color}")
        case momoE: MoMoExpressInstance => println(s"${momoE.coefficients.shape} ${momoE.coefficients.color} ${momoE.coefficients.expression}")
        case _ => throw new Exception("no valid renderObject")
      }
      sample
    }

    // init fixes which render-object type and pose are used: init10 copies its render object, and
    // the normalized outputs reuse its pose and camera.
    val init = RenderParameter.defaultExpressionSquare.adaptToImageSize(target.domain)

    // The cached renderer is shared by the evaluators, the loggers, the landmark-centered
    // proposals and the light optimizer.
    val modelRenderer = MoMoExpressRenderer(model, RGBA.BlackTransparent).cached

    // Pixel model: an isotropic Gaussian on color with sdev 0.043 for pixels the face covers, and
    // a 25-bin RGB histogram of the target itself as the background model.
    val pixEval = IsotropicGaussianPixelEvaluator(sdev = 0.043f)
    val histBGEval = HistogramRGB.fromImageRGBA(target, binCount = 25)
    val imgEval = IndependentPixelEvaluator(pixEval, histBGEval)
    // Standard normal priors on the shape, texture and expression coefficients. allEval multiplies
    // them with the image likelihood of the rendered sample against the target.
    val priorEval =
      ProductEvaluator(GaussianShapePrior(0.0, 1.0), GaussianTexturePrior(0.0, 1.0), GaussianExpressionPrior(0.0, 1.0))
    val allEval = priorEval * ImageRendererEvaluator(modelRenderer, imgEval.toDistributionEvaluator(target))

    // Landmark likelihood is an isotropic 2D Gaussian with sigma 4 around each target point. Only
    // ids in targetLM are rendered and compared.
    val pointEval = IsotropicGaussianPointEvaluator[_2D](sigma = 4.0)
    val lmListEval = IndependentLandmarksEvaluator[_2D](pointEval)
    val landmarksEval = LandmarksRendererEvaluator(targetLM.keySet, modelRenderer, lmListEval.toDistributionEvaluator(targetLM))

    // Both image loggers write files prefixed "mc" into outputDir, and the first one draws the
    // rendering over the target.
    val imageLogger = ImageRenderLogger(modelRenderer, new File(s"$outputDir/"), "mc-overlay-").withBackground(target)
    val imageRenderLogger = ImageRenderLogger(modelRenderer, new File(s"$outputDir/"), "mc-")
    val printLogger = PrintLogger(Console.out, "").verbose
    val mhLogger = printLogger
    val bestFileLogger = ParametersFileBestLogger(allEval, new File(s"$outputDir/fit-best.rps"))
    // This logger tracks the best sample under allEval. It is read once after the image chain
    // finishes.
    val bestSampleLogger = BestSampleLogger[RenderParameter](allEval)
    val parametersLogger = ParametersFileLogger(new File(s"$outputDir/"), "mc-")

    val bestLandmarksLogger = BestSampleLogger[RenderParameter](landmarksEval)

    // Yaw steps use standard deviations 0.75, 0.1 and 0.01 with weights 0.1, 0.4 and 0.5. Most
    // moves are small, and one in ten may jump far. Pitch and roll below follow the same scheme.
    val yawProposalC = GaussianRotationProposal(Vector3D.unitY, 0.75, rnd)
    val yawProposalI = GaussianRotationProposal(Vector3D.unitY, 0.1f, rnd)
    val yawProposalF = GaussianRotationProposal(Vector3D.unitY, 0.01f, rnd)
    val rotationYaw = MixtureProposal(0.1 *: yawProposalC + 0.4 *: yawProposalI + 0.5 *: yawProposalF)

    val pitchProposalC = GaussianRotationProposal(Vector3D.unitX, 0.75, rnd)
    val pitchProposalI = GaussianRotationProposal(Vector3D.unitX, 0.1f, rnd)
    val pitchProposalF = GaussianRotationProposal(Vector3D.unitX, 0.01f, rnd)
    val rotationPitch = MixtureProposal(0.1 *: pitchProposalC + 0.4 *: pitchProposalI + 0.5 *: pitchProposalF)

    val rollProposalC = GaussianRotationProposal(Vector3D.unitZ, 0.75, rnd)
    val rollProposalI = GaussianRotationProposal(Vector3D.unitZ, 0.1f, rnd)
    val rollProposalF = GaussianRotationProposal(Vector3D.unitZ, 0.01f, rnd)
    val rotationRoll = MixtureProposal(0.1 *: rollProposalC + 0.4 *: rollProposalI + 0.5 *: rollProposalF)

    // Within rotation, yaw is picked half the time, pitch 30% and roll 20%.
    val rotationProposal =
      MixtureProposal(0.5 *: rotationYaw + 0.3 *: rotationPitch + 0.2 *: rotationRoll).toParameterProposal

    // Translation standard deviations of 300, 50 and 10 are weighted 0.2, 0.2 and 0.6, which
    // favours the finest steps.
    val translationC = new GaussianTranslationProposal(Vector(300.0, 300.0), rnd).toParameterProposal
    val translationF = new GaussianTranslationProposal(Vector(50.0, 50.0), rnd).toParameterProposal
    val translationHF = new GaussianTranslationProposal(Vector(10.0, 10.0), rnd).toParameterProposal
    val translationProposal = MixtureProposal(0.2 *: translationC + 0.2 *: translationF + 0.6 *: translationHF)

    val distanceProposalC = new GaussianDistanceProposal(500.0, symmetric = true, rnd).toParameterProposal
    val distanceProposalF = new GaussianDistanceProposal(50.0, symmetric = true, rnd).toParameterProposal
    val distanceProposalHF = new GaussianDistanceProposal(5.0, symmetric = true, rnd).toParameterProposal
    val distanceProposal = MixtureProposal(0.2 *: distanceProposalC + 0.6 *: distanceProposalF + 0.2 *: distanceProposalHF)

    val scalingProposalC = new GaussianScalingProposal(0.15f, rnd).toParameterProposal
    val scalingProposalF = new GaussianScalingProposal(0.05f, rnd).toParameterProposal
    val scalingProposalHF = new GaussianScalingProposal(0.01f, rnd).toParameterProposal
    val scalingProposal = MixtureProposal(0.2 *: scalingProposalC + 0.6 *: scalingProposalF + 0.2 *: scalingProposalHF)

    // Rotation, distance and scaling are combined without translation and with no explicit
    // weights, so that each can be re-anchored at a landmark below.
    val poseMovingNoTransProposal = MixtureProposal(rotationProposal + distanceProposal + scalingProposal)
    // Each variant applies the pose change around where the renderer places the named landmark.
    // The get throws if centeredAt yields nothing for that name.
    val centerREyeProposal = poseMovingNoTransProposal.centeredAt("right.eye.corner_outer", modelRenderer).get
    val centerLEyeProposal = poseMovingNoTransProposal.centeredAt("left.eye.corner_outer", modelRenderer).get
    val centerRLipsProposal = poseMovingNoTransProposal.centeredAt("right.lips.corner", modelRenderer).get
    val centerLLipsProposal = poseMovingNoTransProposal.centeredAt("left.lips.corner", modelRenderer).get

    // The four landmark-anchored pose moves plus translation at weight 0.2 make up the whole pose
    // proposal, used by both chains.
    val poseCentered = MixtureProposal(centerREyeProposal + centerLEyeProposal +
      centerRLipsProposal + centerLLipsProposal + 0.2 *: translationProposal)

    val totalPose = poseCentered

    val shOpt = SphericalHarmonicsOptimizer(modelRenderer, target)
    // This proposal solves for the light from 100 points sampled uniformly on the surface, instead
    // of perturbing the current light.
    val shOptimizerProposal = SHLightSolverProposal(shOpt, MeshSurfaceSampling.sampleUniformlyOnSurface(100)(_))
    val lightSHPert = SHLightPerturbationProposal(stdev = 0.001f, withReflectance = true, rnd)
    val lightSHIntensity = SHLightIntensityProposal(stddev = 0.1f, rnd)
    val lightSHBandMixter = SHLightBandEnergyMixer(stddev = 0.1f, rnd)
    val lightSHSpatial = SHLightSpatialPerturbation(stddev = 0.05f, rnd)
    val lightSHColor = SHLightColorProposal(stdev = 0.01f, rnd)
    // Weights 0.8333 and 0.1667 choose the random light perturbations five times as often as the
    // optimizer step.
    val lightProposal = MixtureProposal(
      0.8333333f *: MixtureProposal(lightSHSpatial + lightSHBandMixter + lightSHIntensity + lightSHPert + lightSHColor).toParameterProposal +
        0.16666667f *: shOptimizerProposal)

    // Coefficient steps use deviations 0.2, 0.1 and 0.025 weighted 0.1, 0.5 and 0.2, plus a
    // caricature proposal at 0.2. Expression and texture below repeat this layout.
    val shapeC = new GaussianMoMoExpressShapeProposal(0.2f, rnd)
    val shapeF = new GaussianMoMoExpressShapeProposal(0.1f, rnd)
    val shapeHF = new GaussianMoMoExpressShapeProposal(0.025f, rnd)
    val shapeScaleProposal = new GaussianMoMoExpressShapeCaricatureProposal(0.2f, rnd)
    val shapeProposal = MixtureProposal(0.1f *: shapeC + 0.5f *: shapeF + 0.2f *: shapeHF + 0.2f *: shapeScaleProposal).toParameterProposal

    val expressionC = new GaussianMoMoExpressExpressionProposal(0.2f, rnd)
    val expressionF = new GaussianMoMoExpressExpressionProposal(0.1f, rnd)
    val expressionHF = new GaussianMoMoExpressExpressionProposal(0.025f, rnd)
    val expressionScaleProposal = new GaussianMoMoExpressExpressionCaricatureProposal(0.2f, rnd)
    val expressionProposal = MixtureProposal(0.1f *: expressionC + 0.5f *: expressionF + 0.2f *: expressionHF + 0.2f *: expressionScaleProposal).toParameterProposal

    // These three differ only in per-channel deviation (0.01, 0.001, 0.0005). They share the
    // uniform deviation 0.01 and the variance prior.
    val colorC = new GaussianColorProposal(stddevRGB = RGB(0.01f, 0.01f, 0.01f), stddevUniform = 0.01f, variancePrior = RGB(0.0001f, 0.0001f, 0.0001f), rnd)
    val colorF = new GaussianColorProposal(stddevRGB = RGB(0.001f, 0.001f, 0.001f), stddevUniform = 0.01f, variancePrior = RGB(0.0001f, 0.0001f, 0.0001f), rnd)
    val colorHF = new GaussianColorProposal(stddevRGB = RGB(0.0005f, 0.0005f, 0.0005f), stddevUniform = 0.01f, variancePrior = RGB(0.0001f, 0.0001f, 0.0001f), rnd)
    val color = MixtureProposal(0.2f *: colorC +  0.6f *: colorF + 0.2f *: colorHF).toParameterProposal

    val textureC = new GaussianMoMoExpressColorProposal(0.2f, rnd)
    val textureF = new GaussianMoMoExpressColorProposal(0.1f, rnd)
    val textureHF = new GaussianMoMoExpressColorProposal(0.025f, rnd)
    val textureScale = new GaussianMoMoExpressColorCaricatureProposal(0.2f, rnd)
    val texture = MixtureProposal(0.1f *: textureC + 0.5f *: textureF + 0.2 *: textureHF + 0.2f *: textureScale).toParameterProposal

    // Each candidate must first pass a Metropolis acceptance under landmarksEval, and only then is
    // it judged by allEval. Moves that clearly worsen landmark agreement are mostly rejected
    // before the costlier image evaluation. Light carries weight 2 against the unweighted others.
    val proposal = MetropolisFilterProposal(MixtureProposal(
      totalPose
        + shapeProposal
        + expressionProposal
        + color
        + texture
        + 2f *: lightProposal
    ), landmarksEval, rnd)

    // Opens a window and returns loggers that push renderings into it. The plain render logger and
    // the landmark logger both write to the same imgView panel.
    def getGuiLoggers(): (StateRenderLogger, StateRenderLogger, StateRenderLogger) = {
      val imgView = ImagePanel(target.map(_.toRGB))
      val exTexView = ImagePanel(PixelImage(1024, 512, (_: Int, _: Int) => RGB.Black))

      val imgViewUpdater = (image: PixelImage[RGBA]) => imgView.updateImage(image.map(_.toRGB))

      // The layout puts the fixed target beside the live panel, with the 1024x512 texture panel
      // below.
      stack(shelf(ImagePanel(target.map(_.toRGB)), imgView), exTexView).displayInNewFrame("Fitting Logger")

      // Renders the model and draws, in blue with size 8, wherever each target landmark id
      // projects. Ids for which renderLandmark gives nothing are dropped by the flatMap.
      val lmDrawer = new ParametricImageRenderer[RGBA] {
        override def renderImage(sample: RenderParameter): PixelImage[RGBA] = {
          val image = modelRenderer.renderImage(sample)
          val renderedLM = targetLM.keys.map(lm => lm -> modelRenderer.renderLandmark(lm, sample)).toMap
          val lms = renderedLM.flatMap(_._2).toIndexedSeq
          LandmarksDrawer.drawLandmarks(image, lms, color = RGBA(0, 0, 1, 0.8f), 8)
        }
      }
      val guiLMRenderLogger = new StateRenderLogger(lmDrawer)(image => imgView.updateImage(image.map(_.toRGB)))

      val guiRenderLogger = new StateRenderLogger(modelRenderer)(image => imgView.updateImage(image.map(_.toRGB)))

      // Rebuilds the face with recoMoMoFace12ToBFM using the sample's coefficients, samples the
      // target onto it with the sample's point shader, and resamples into the BFM UV layout.
      // Texels with no value become RGBA(1, 1, 0, 0).
      val texExRenderer = new ParametricImageRenderer[RGBA] {
        override def renderImage(parameters: RenderParameter): PixelImage[RGBA] = {
          val shape = parameters.renderObject match {
            case ex: MoMoExpressInstance =>
              recoMoMoFace12ToBFM.instance(ex.coefficients).shape
            case momo: MoMoInstance =>
              recoMoMoFace12ToBFM.momo.instance(momo.coefficients).shape
            case _ => throw new Exception("Need a MoMo[Express]Instance")
          }
          val imgOnSurface = TextureExtraction.imageAsSurfaceProperty(shape, parameters.pointShader, target)
          val texturedSurface = TextureMappedProperty.fromSurfaceProperty(imgOnSurface, shape.triangulation, texMapBFM, PixelImageDomain(1024, 512), None)
          texturedSurface.texture.map(_.getOrElse(RGBA(1.0, 1.0, 0.0, 0.0)))
        }
      }
      val guiExTexLogger = new StateRenderLogger(texExRenderer)(image => exTexView.updateImage(image.map(_.toRGB)))

      (guiRenderLogger, guiExTexLogger, guiLMRenderLogger)
    }

    // Both branches build the same two chains and loggers. The GUI branch adds the window loggers:
    // every image-chain step, texture every 10th, and landmarks every 50th pose-chain step. Only
    // in that branch does the pose chain also write parameters through parametersLogger.
    val (imageFitter, poseFitter) =
      if (guiEnabled) {
        val (guiRenderLogger, guiExTexLogger, guiLMRenderLogger) = getGuiLoggers()

        val imageFitter = MetropolisHastings(proposal, allEval, mhLogger)
          .loggedWith(imageLogger.subSampled(5000)
          :+ imageRenderLogger.subSampled(5000)
          :+ bestFileLogger.subSampled(5000)
            :+ bestSampleLogger
            :+ guiRenderLogger
            :+ guiExTexLogger.subSampled(10)
        )
        val poseFitter = MetropolisHastings(totalPose, landmarksEval, mhLogger :+ parametersLogger)
            .loggedWith(guiLMRenderLogger.subSampled(50))

        (imageFitter, poseFitter)
      } else {
        val imageFitter = MetropolisHastings(proposal, allEval, mhLogger)
          .loggedWith(imageLogger.subSampled(5000)
          :+ imageRenderLogger.subSampled(5000)
          :+ bestFileLogger.subSampled(5000)
            :+ bestSampleLogger
        )
        val poseFitter = MetropolisHastings(totalPose, landmarksEval, mhLogger)

        (imageFitter, poseFitter)
      }

    // initialization based on landmarks
    println("everyting setup. starting fitter ...")

    // Built the same way as init.
    val initDefault = RenderParameter.defaultExpressionSquare.adaptToImageSize(target.domain)

    // Keeps init's render-object type but limits it to 50 shape and 50 color coefficients, plus 5
    // expression coefficients for expression instances. Any other type throws.
    val init10 = initDefault.copy(renderObject = init.renderObject match {
      case mi: MoMoInstance => mi.withNumberOfCoefficients(50, 50)
      case me: MoMoExpressInstance => me.withNumberOfCoefficients(50, 50, 5)
      case _ => throw new Exception("only for momo or momoExpress")
    })

    // Runs 5000 pose-only steps. toIndexedSeq forces the lazy iterator, which is what actually
    // runs the chain, and time reports how long it took.
    val initLMSamples = time("lm init", poseFitter.iterator(init10).take(5000).toIndexedSeq)
    // Every retained sample is rescored by landmark likelihood and the highest is kept. For
    // example, log values -120, -80 and -95 select the second sample. On ties, maxBy returns the
    // first one.
    val lmScores = initLMSamples.map(rps => (landmarksEval.logValue(rps), rps))
    val bestLM = lmScores.maxBy(_._1)._2
    RenderParametersIO.toFile(bestLM, new File(s"$outputDir/fitter-lminit.rps")).get
    val imgLM = modelRenderer.renderImage(bestLM)
    PixelImageIO.write(imgLM, new File(s"$outputDir/fitter-lminit.png")).get

    // 10000 full-model steps start from bestLM. Forcing the iterator here is what feeds
    // bestSampleLogger and the file loggers.
    val fitsamples =
      time("sampling", imageFitter.iterator(bestLM).take(10000).toIndexedSeq)

    val best = bestSampleLogger.currentBestSample()
    val imgBest = modelRenderer.renderImage(best.get)
    PixelImageIO.write(imgBest, new File(s"$outputDir/best.png")).get
    RenderParametersIO.toFile(best.get, new File(s"$outputDir/best.rps")).get

    // For an expression fit, the expression part is removed and three neutral renderings are
    // written. Any other render object throws after best.png and best.rps have been written.
    best.get.renderObject match {
      case momoE: MoMoExpressInstance =>
        val momoRenderer =
          MoMoRenderer(model.momo, RGBA.BlackTransparent)
        val momoPart = best.get.copy(renderObject = momoE.toMoMoInstancePart)
        // The neutral image keeps the fitted pose, camera and light, and drops only the
        // expression.
        val imgNeutral = momoRenderer.renderImage(momoPart)
        PixelImageIO.write(imgNeutral, new File(s"$outputDir/neutral.png")).get

        val normalized =
          // Here everything except the identity coefficients comes from init, including its
          // default light.
          init.copy(renderObject = momoE.toMoMoInstancePart)
        val imgnormalized = momoRenderer.renderImage(normalized)
        PixelImageIO.write(imgnormalized, new File(s"$outputDir/normalized.png")).get

        // This image keeps the fitted light and other settings but resets pose and camera to init,
        // so fits from different images share one view.
        val anormalized = best.get.copy(pose = init.pose, camera = init.camera, renderObject = momoE.toMoMoInstancePart)
        val aimgnormalized = momoRenderer.renderImage(anormalized)
        PixelImageIO.write(aimgnormalized, new File(s"$outputDir/lee_normalized.png")).get

        best
      case _ => throw new Exception("expected momoexpressInstance")
    }
  }

}
