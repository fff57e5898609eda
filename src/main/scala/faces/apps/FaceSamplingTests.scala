/*
 * Fits a 3D morphable face model to one target image with Markov chain Monte Carlo sampling. It
 * loads the image, its visible landmarks, the face model and a reconstructive model with a BFM
 * reference mesh, then builds a pixel likelihood and a landmark likelihood. A first
 * Metropolis-Hastings chain moves only the pose and is scored on landmarks. A second chain starts
 * from that chain's last sample, perturbs pose, shape, color and spherical-harmonics light, and is
 * scored on the image. While the chains run, loggers print each step, write images to a temporary
 * directory, save the best parameters and refresh a GUI window showing the current rendering and
 * the texture extracted from the target.
 */
package faces.apps

import java.io.File

import faces.color.{RGB, RGBA}
import faces.deluminate.SphericalHarmonicsOptimizer
import faces.gui.{GUIBlock, ImagePanel}
import faces.gui.GUIBlock._
import faces.image.{PixelImage, PixelImageDomain, PixelImageIO}
import faces.landmarks.{LandmarksDrawer, TLMSLandmarksIO}
import faces.mesh._
import faces.momo.MoMo
import faces.parameters._
import faces.render.TextureExtraction
import faces.sampling.face._
import faces.sampling.face.evaluators.PixelEvaluators.IsotropicGaussianPixelEvaluator
import faces.sampling.face.evaluators.PointEvaluators.IsotropicGaussianPointEvaluator
import faces.sampling.face.evaluators._
import faces.sampling.face.loggers.{ParametersFileBestLogger, _}
import faces.sampling.face.proposals.ParameterProposals.implicits._
import faces.sampling.face.proposals.ImageCenteredProposal.implicits._
import faces.sampling.face.proposals.SphericalHarmonicsLightProposals.{SHLightColorProposal, SHLightIntensityProposal, SHLightPerturbationProposal, SHLightSolverProposal}
import faces.sampling.face.proposals._
import faces.utils.Utilities
import scalismo.geometry._
import scalismo.mesh.TriangleMesh3D
import scalismo.sampling.algorithms.MetropolisHastings
import scalismo.sampling.evaluators.ProductEvaluator.implicits._
import scalismo.sampling.loggers.ChainStateLoggerContainer.implicits.{buildContainer, _}
import scalismo.sampling.proposals.MixtureProposal
import scalismo.sampling.proposals.MixtureProposal.implicits._

import scala.util.Random

object FaceSamplingTests extends App {

  // Scalismo must be initialized before any model file is read below.
  scalismo.initialize()

  val seed = 1024l
  /**
   * The fixed seed makes runs repeatable, and the implicit generator is picked up by the model
   * sampling call and the proposals.
   */
  implicit val rnd = new Random(seed)

  // ------- load data -------

  val target = PixelImageIO.read[RGBA](new File("/home/someuser/work/fitter/results/ws_13-default/ws_13.png")).get
  val targetLMList = TLMSLandmarksIO.read2D(new File("/home/someuser/work/fitter/results/ws_13-default/ws_13_face0.tlms")).get.filter(lm => lm.visible)
  /**
   * Keyed by landmark id, so if two landmarks share an id, the later one in the list is the one
   * kept.
   */
  val targetLM = targetLMList.map(lm => (lm.id, lm)).toMap

  PixelImageIO.write(target, new File("/tmp/target.png")).get

  val model = MoMo.load(new File("/export/faces/model/model2012.2/statismo-0.9/model2012-face12-l7-rms.h5")).get
  println(s"${model.landmarks}")
  val recoMoMoFace12ToBFM = MoMo.load(new File("/export/faces/model/model2012.2/statismo-0.9/model2012-reconstructive-face12-l7-to-bfm-l7-pca.h5")).get
  val meanFace12 = GravisMeshIO.readMSHMesh(new File("/export/faces/model/model2012.2/reference/mean2012_l7_face12.msh.gz")).get
  val texMapMC = meanFace12.getSingleTextureColor[RGBA].get.textureMapping
  val meanBFM  = GravisMeshIO.readMSHMesh(new File("/export/faces/model/model2012.2/reference/mean2012_l7_bfm_pascaltex.msh.gz")).get
  val meanTextureBFM = meanBFM.getSingleTextureColor[RGBA].get
  val texMapBFM = meanTextureBFM.textureMapping
  // The texture extractor applies the BFM texture mapping to shapes from the reconstructive model,
  // which only works if both share this triangulation.
  assert(meanBFM.triangleMesh.triangulation == recoMoMoFace12ToBFM.mean.shape.triangulation)

  val init = RenderParameter.defaultSquare.adaptToImageSize(target.domain)
  /**
   * Caching lets the evaluators and the loggers reuse one render of the same parameters instead of
   * rendering it again for each.
   */
  val modelRenderer = MoMoRenderer(model, RGBA.BlackTransparent).cached
  val randomSample = model.sample
  PixelImageIO.write(ParametricRenderer.renderParameterVertexColorMesh(init, randomSample), new java.io.File("/tmp/random-sample.png"))

  // ------- fitting setup ------
  val sdev = 0.05f
  /**
   * Pixel colors are compared under a Gaussian with standard deviation 0.05.
   */
  val pixEval =  IsotropicGaussianPixelEvaluator(sdev)
  /**
   * Target pixels that the rendered face does not cover are scored by this color histogram of the
   * target itself, built with 25 as its bin parameter.
   */
  val histBGEval = HistogramRGB.fromImageRGBA(target, 25)
  val imgEval = IndependentPixelEvaluator(pixEval, histBGEval)
  val modelEval = ImageRendererEvaluator(modelRenderer, imgEval.toDistributionEvaluator(target))

  /**
   * A landmark error of 4 pixels is one standard deviation.
   */
  val pointEval = IsotropicGaussianPointEvaluator[_2D](4.0)
  val lmListEval = IndependentLandmarksEvaluator(pointEval)

  /**
   * Only landmark ids found visible in the target are rendered and scored.
   */
  val landmarksEval = LandmarksRendererEvaluator(targetLM.keySet, modelRenderer, lmListEval.toDistributionEvaluator(targetLM))
  val allEval = landmarksEval * modelEval

  // --------- GUI--------

  val imgView = ImagePanel(target.map(_.toRGB))
  val exTexView = ImagePanel(PixelImage(1024, 512, (x, y) => RGB.Black))
  val guiLogger : (PixelImage[RGBA]) => Unit = { image => imgView.updateImage(image.map(c => c.toRGB)) }
  val logWindow = GUIBlock.stack(GUIBlock.shelf(ImagePanel(target.map(c => c.toRGB)), imgView), exTexView).displayInNewFrame("Fitting Logger")

  val lmDrawer = new ParametricImageRenderer[RGBA]() {
    override def renderImage(sample: RenderParameter): PixelImage[RGBA] = {
      val image = modelRenderer.renderImage(sample)
      // Landmarks that render to None disappear in the flatMap below, so only projectable points
      // are drawn, as blue markers of size 8.
      val renderedLM = targetLM.keys.map(lm => lm -> modelRenderer.renderLandmark(lm, sample)).toMap
      val lms = renderedLM.flatMap(_._2).toIndexedSeq
      LandmarksDrawer.drawLandmarks(image, lms, RGBA(0, 0, 1, 0.8f), 8)
    }
  }

  // ------- loggers -------

  val imageLogger = ImageRenderLogger(modelRenderer, new java.io.File("/tmp"), "mc-").withBackground(target)
  /**
   * Both GUI loggers write into the same panel, so the last one to fire is the one shown.
   */
  val guiLMRenderLogger = StateRenderLogger(lmDrawer, { image => imgView.updateImage(image.map(c => c.toRGB)) })
  val guiRenderLogger = StateRenderLogger(modelRenderer, { image => imgView.updateImage(image.map(c => c.toRGB)) })

  /**
   * Maps the sample's coefficients through the reconstructive model to a BFM shape, projects the
   * target onto its surface and unwraps that into a 1024x512 texture; texels with no value become
   * transparent yellow. Any render object other than a MoMoInstance throws.
   */
  val texExRenderer = new ParametricImageRenderer[RGBA]() {
    def renderImage(parameters: RenderParameter) = {
      val shape = parameters.renderObject match {
        case instance: MoMoInstance =>  {
          recoMoMoFace12ToBFM.instance(instance.coefficients).shape
        }
        case _ => throw new Exception("expects MoMoInstance")
      }

      val imgOnSurface =  TextureExtraction.imageAsSurfaceProperty(shape, parameters.pointShader, target)
      val texturedSurface = TextureMappedProperty.fromSurfaceProperty(imgOnSurface, shape.triangulation, texMapBFM, PixelImageDomain(1024, 512), None)
      val resImage = texturedSurface.texture.map(_.getOrElse(RGBA(1.0, 1.0, 0.0, 0.0)))
      resImage
    }
  }

  val guiExTexLogger = StateRenderLogger(texExRenderer, { image => exTexView.updateImage(image.map(c => c.toRGB)) })

  /**
   * The verbose print logger reports every accepted and rejected proposal of both chains.
   */
  val printLogger = PrintLogger(Console.out, "").verbose
  val mhLogger = printLogger

  // --------- random mesh centered rotation proposal  ----------
  val yawProposal = GaussianRotationProposal(Vector3D.unitY, 0.1f, rnd)
  val pitchProposal = GaussianRotationProposal(Vector3D.unitX, 0.1f, rnd)
  val rollProposal = GaussianRotationProposal(Vector3D.unitZ, 0.1f, rnd)
  /**
   * Yaw is proposed most often, and roll least often, at weights 0.6, 0.3 and 0.1.
   */
  val rotationProposal = MixtureProposal(0.6 *: yawProposal  + 0.3 *: pitchProposal + 0.1 *: rollProposal).toParameterProposal

  // --------- random translation proposal  ----------
  val translationProposal = GaussianTranslationProposal(Vector(10.0, 10.0), rnd).toParameterProposal

  // --------- scaling proposal -----------
  val distanceProposal = GaussianDistanceProposal(75.0, symmetric = true, rnd, fixAspect = true).toParameterProposal
  val scalingProposal = GaussianScalingProposal(0.1f, rnd).toParameterProposal

  // ---------- mixture pose proposal ------------
  val poseProposal = MixtureProposal(rotationProposal + translationProposal + distanceProposal + scalingProposal)
  /**
   * Applies the pose moves about the rendered right lip corner instead of the model origin; get
   * throws if the centered proposal cannot be built.
   */
  val centerRMProposal = poseProposal.centeredAt("right.lips.corner", modelRenderer).get // RM = right mouth
  /**
   * Centered and uncentered pose moves get equal weight.
   */
  val totalPose = MixtureProposal((centerRMProposal + poseProposal.toParameterProposal))

  // --------- sh light proposal ------------
  val shIntensityProposal = SHLightIntensityProposal(0.0025f, rnd)
  val shColorProposal = SHLightColorProposal(0.00125f, rnd)
  val shPertProposal = SHLightPerturbationProposal(0.0025f, withReflectance = false, rnd, fixAmbient = true)

  val shOpt = SphericalHarmonicsOptimizer(modelRenderer, target)
  /**
   * The solver proposal fits the light directly to the target, using 100 points sampled uniformly
   * on the current mesh surface.
   */
  val shOptimizerProposal = SHLightSolverProposal(
    shOpt,
    (mesh : TriangleMesh3D) => MeshSurfaceSampling.sampleUniformlyOnSurface(100)(mesh)
  )

  /**
   * The random light perturbations carry weight 1 against 0.25 for the solver step.
   */
  val lightProposal = MixtureProposal((
    MixtureProposal(shIntensityProposal + shColorProposal + shPertProposal).toParameterProposal
    + 0.25 *: shOptimizerProposal
  ))

  // --------- mc proposal (momo coeffs) ------------
  val shapePertProposal = GaussianMoMoShapeProposal(0.1f)
  val shapeScaleProposal = GaussianMoMoShapeCaricatureProposal(0.2f)

  /**
   * Small coefficient perturbations get weight 0.8; caricature scaling gets 0.2.
   */
  val shapeProposal = MixtureProposal(0.8f *: shapePertProposal + 0.2f *: shapeScaleProposal).toParameterProposal

  val colorPertProposal = GaussianMoMoColorProposal(0.1f)
  val colorScaleProposal = GaussianMoMoColorCaricatureProposal(0.2f)
  val colorProposal = MixtureProposal(0.8f *: colorPertProposal + 0.2f *:  colorScaleProposal).toParameterProposal

  /**
   * Light has weight 4 against 1 each for pose, shape and color, so light moves make up 4 of every
   * 7 proposals on average.
   */
  val proposal = MixtureProposal(
    totalPose +
      shapeProposal +
      colorProposal +
      4f *: lightProposal
  )

  // --------- logger specific for this proposal ------------

  val bestSampleLogger = ParametersFileBestLogger(modelEval, new java.io.File("/tmp/fit-best.rps"))
  /**
   * Scored on the image alone. Images are written at every 50th logged state, the texture view is
   * refreshed at every 10th, and the best-sample file and render panel are updated at every one.
   */
  val imageFitter = MetropolisHastings(proposal, modelEval, mhLogger) loggedWith(
    buildContainer(imageLogger.subSampled(50) :+ bestSampleLogger :+ guiRenderLogger :+ guiExTexLogger.subSampled(10))
  )

  /**
   * Only the landmarks score this chain, so it aligns pose without regard to pixel colors.
   */
  val poseFitter = MetropolisHastings(poseProposal, landmarksEval, mhLogger) loggedWith(guiLMRenderLogger subSampled 50)

  // ----------- run fitting -----------
  println("everyting setup. starting fitter ...")

  /**
   * Both the shape and the color space are cut to their first 50 coefficients, which bounds the
   * dimension of the later image fit.
   */
  val init10 = init.copy(
    renderObject = init.renderObject match {
      case momo: MoMoInstance => momo.withNumberOfCoefficients(50, 50)
      case _ => throw new Exception("works only for MoMoInstance")
    }
  )

  /**
   * toIndexedSeq forces all 1000 steps, so the timing covers the whole chain run.
   */
  val initLMSamples = Utilities.time("lm init", poseFitter.iterator(init10).take(1000).toIndexedSeq)
  val lIn = initLMSamples.last
  val imgLM = modelRenderer.renderImage(lIn)
  PixelImageIO.write(imgLM, new java.io.File("/tmp/fitter-lminit.png")).get

  /**
   * Starts from the landmark chain's final state and runs 10000 image-driven steps.
   */
  val fitsamples = Utilities.time("sampling", imageFitter.iterator(initLMSamples.last).take(10000).toIndexedSeq)

  /**
   * Prints the shape and color coefficients, then returns the sample unchanged so the call can be
   * placed inside a map over samples.
   */
  def printer(sample: RenderParameter) = {
    sample.renderObject match {
      case momo: MoMoInstance => println(s"${momo.shape} ${momo.color}")
      case _ => throw new Exception("works only for MoMoInstance")
    }
    sample
  }

}
