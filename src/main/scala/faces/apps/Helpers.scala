package faces.apps

import java.io.File

import faces.color.{RGB, RGBA}
import faces.deluminate.SphericalHarmonicsOptimizer
import faces.gui.GUIBlock._
import faces.gui.ImagePanel
import faces.image.{PixelImage, PixelImageDomain, PixelImageIO}
import faces.landmarks.{LandmarksDrawer, TLMSLandmark2D, TLMSLandmarksIO}
import faces.mesh.{GravisMeshIO, TextureMappedProperty}
import faces.parameters.RenderParameter
import faces.parameters.io.RenderParametersIO
import faces.render.TextureExtraction
import faces.sampling.face.evaluators.PixelEvaluators.IsotropicGaussianPixelEvaluator
import faces.sampling.face.evaluators.PointEvaluators.IsotropicGaussianPointEvaluator
import faces.sampling.face.evaluators._
import faces.sampling.face.loggers._
import faces.sampling.face.proposals.ImageCenteredProposal.implicits._
import faces.sampling.face.proposals.ParameterProposals.ParameterPart
import faces.sampling.face.proposals.ParameterProposals.implicits._
import faces.sampling.face.proposals.SphericalHarmonicsLightProposals._
import faces.sampling.face.proposals._
import faces.sampling.face.{MoMoRenderer, ParametricImageRenderer}
import faces.utils.Utilities
import scalismo.geometry.{Vector, Vector3D, _2D, _3D}
import scalismo.mesh.{BarycentricCoordinates, TriangleId, TriangleMesh3D}
import scalismo.sampling.algorithms.MetropolisHastings
import scalismo.sampling.evaluators.ProductEvaluator.implicits._
import scalismo.sampling.loggers.AcceptRejectLoggerContainer.implicits._
import scalismo.sampling.loggers.BestSampleLogger
import scalismo.sampling.loggers.ChainStateLoggerContainer.implicits._
import scalismo.sampling.proposals.MixtureProposal.implicits._
import scalismo.sampling.proposals.{MetropolisFilterProposal, MixtureProposal}
import scalismo.sampling.{DistributionEvaluator, ProposalGenerator, TransitionRatio}

import scala.util.Random

/** Helpers of the fitting apps, and the fit that StandardFitScript and OcclusionFitScript share. */
object Helpers {

  /** Creates the directory `path` with its parents, if missing. */
  def createIdDir(path: String): Unit = new File(path).mkdirs()

  type Proposal[A] = ProposalGenerator[A] with TransitionRatio[A]
  type SurfaceSampler = TriangleMesh3D => IndexedSeq[(TriangleId, BarycentricCoordinates)]

  /** Reads the target image and its visible landmarks (by id); writes the image to `outputDir/target.png`. */
  private[apps] def readTarget(targetFn: String, lmFn: String, outputDir: String): (PixelImage[RGBA], Map[String, TLMSLandmark2D]) = {
    val target = PixelImageIO.read[RGBA](new File(targetFn)).get
    val landmarks = TLMSLandmarksIO.read2D(new File(lmFn)).get.filter(_.visible).map(lm => lm.id -> lm).toMap
    PixelImageIO.write(target, new File(outputDir, "target.png")).get
    (target, landmarks)
  }

  /** Coefficient moves as the fit scripts make them: three Gaussian step sizes and a caricature move. */
  private[apps] def coefficientsProposal[A: ParameterPart](step: Double => Proposal[A], caricature: Double => Proposal[A])(implicit rnd: Random): Proposal[RenderParameter] =
    MixtureProposal(0.1 *: step(0.2) + 0.5 *: step(0.1) + 0.2 *: step(0.025) + 0.2 *: caricature(0.2)).toParameterProposal

  /**
   * The two-stage fit of ExpressionFitScript: 5000 pose samples scored by the target landmarks (the best one is
   * kept, written to fitter-lminit.rps/.png), then 10000 samples of pose, colour transform, light and the model
   * moves `modelProposals`, each move first filtered by the landmarks, scored by `prior` and the image. Writes
   * mc-overlay-*.png, mc-*.png and fit-best.rps every 5000 samples and best.png, best.rps at the end; returns the best
   * sample. With `guiEnabled` a window shows the fit and the target's texture extracted onto `textureShape` (in
   * the BFM texture map), and the pose chain writes mc-*.rps.
   */
  private[apps] def fit(target: PixelImage[RGBA], targetLM: Map[String, TLMSLandmark2D], outputDir: String, guiEnabled: Boolean,
                        renderer: MoMoRenderer, start: RenderParameter, prior: DistributionEvaluator[RenderParameter],
                        modelProposals: Seq[Proposal[RenderParameter]], lightSampler: SurfaceSampler,
                        textureShape: RenderParameter => TriangleMesh3D)(implicit rnd: Random): RenderParameter = {
    val imageEval = IndependentPixelEvaluator(IsotropicGaussianPixelEvaluator(0.043), HistogramRGB.fromImageRGBA(target, 25))
    val allEval = prior * ImageRendererEvaluator(renderer, imageEval.toDistributionEvaluator(target))
    val landmarksEval = LandmarksRendererEvaluator(targetLM.keySet, renderer,
      IndependentLandmarksEvaluator(IsotropicGaussianPointEvaluator[_2D](4.0)).toDistributionEvaluator(targetLM))

    def rotation(axis: Vector[_3D]) = MixtureProposal(0.1 *: GaussianRotationProposal(axis, 0.75, rnd) +
      0.4 *: GaussianRotationProposal(axis, 0.1, rnd) + 0.5 *: GaussianRotationProposal(axis, 0.01, rnd))
    def steps[A: ParameterPart](make: Double => Proposal[A], sdevs: Double*)(weights: Double*) =
      MixtureProposal(weights.zip(sdevs).map { case (w, s) => w *: make(s).toParameterProposal }.reduce(_ + _))
    val rotationProposal = MixtureProposal(0.5 *: rotation(Vector3D.unitY) + 0.3 *: rotation(Vector3D.unitX) + 0.2 *: rotation(Vector3D.unitZ)).toParameterProposal
    val translation = steps(s => GaussianTranslationProposal(Vector(s, s), rnd), 300, 50, 10)(0.2, 0.2, 0.6)
    val distance = steps(s => GaussianDistanceProposal(s, symmetric = true, rnd), 500, 50, 5)(0.2, 0.6, 0.2)
    val scaling = steps(s => GaussianScalingProposal(s, rnd), 0.15, 0.05, 0.01)(0.2, 0.6, 0.2)
    val poseMoving = MixtureProposal(rotationProposal + distance + scaling)
    // pose moves about the eye and mouth corners the model knows, else about the model origin
    val centered = Seq("right.eye.corner_outer", "left.eye.corner_outer", "right.lips.corner", "left.lips.corner").flatMap(poseMoving.centeredAt(_, renderer))
    val totalPose = MixtureProposal((if (centered.nonEmpty) centered else Seq(poseMoving)).foldLeft(0.2 *: translation)(_ + _))

    val lightProposal = MixtureProposal(0.8333333 *: MixtureProposal(SHLightSpatialPerturbation(0.05, rnd) + SHLightBandEnergyMixer(0.1, rnd) +
      SHLightIntensityProposal(0.1, rnd) + SHLightPerturbationProposal(0.001, withReflectance = true, rnd) + SHLightColorProposal(0.01, rnd)).toParameterProposal +
      0.16666667 *: SHLightSolverProposal(SphericalHarmonicsOptimizer(renderer, target), lightSampler))
    val color = steps(s => GaussianColorProposal(RGB(s, s, s), 0.01, RGB(0.0001, 0.0001, 0.0001), rnd), 0.01, 0.001, 0.0005)(0.2, 0.6, 0.2)
    val proposal = MetropolisFilterProposal(MixtureProposal(modelProposals.foldLeft(totalPose + color)(_ + _) + 2.0 *: lightProposal), landmarksEval, rnd)

    val out = new File(outputDir)
    val mhLogger = PrintLogger(Console.out, "").verbose
    val bestSampleLogger = BestSampleLogger[RenderParameter](allEval)
    val fileLoggers = ImageRenderLogger(renderer, out, "mc-overlay-").withBackground(target).subSampled(5000) :+
      ImageRenderLogger(renderer, out, "mc-").subSampled(5000) :+
      ParametersFileBestLogger(allEval, new File(out, "fit-best.rps")).subSampled(5000) :+ bestSampleLogger
    val (imageFitter, poseFitter) =
      if (!guiEnabled) (MetropolisHastings(proposal, allEval, mhLogger).loggedWith(fileLoggers), MetropolisHastings(totalPose, landmarksEval, mhLogger))
      else {
        val (fitLogger, textureLogger, landmarksLogger) = guiLoggers(target, targetLM, renderer, textureShape(start).triangulation, textureShape)
        (MetropolisHastings(proposal, allEval, mhLogger).loggedWith(fileLoggers :+ fitLogger :+ textureLogger.subSampled(10)),
          MetropolisHastings(totalPose, landmarksEval, mhLogger :+ ParametersFileLogger(out, "mc-")).loggedWith(landmarksLogger.subSampled(50)))
      }

    println("everything set up, starting fitter ...")
    val bestLM = Utilities.time("lm init", poseFitter.iterator(start).take(5000).maxBy(p => landmarksEval.logValue(p)))
    RenderParametersIO.toFile(bestLM, new File(out, "fitter-lminit.rps")).get
    PixelImageIO.write(renderer.renderImage(bestLM), new File(out, "fitter-lminit.png")).get

    Utilities.time("sampling", imageFitter.iterator(bestLM).take(10000).foreach(_ => ()))
    val best = bestSampleLogger.currentBestSample().get
    PixelImageIO.write(renderer.renderImage(best), new File(out, "best.png")).get
    RenderParametersIO.toFile(best, new File(out, "best.rps")).get
    best
  }

  /**
   * The "Fitting Logger" window (target, live fit, extracted texture) and its loggers: the fit, the texture and
   * the fit with the rendered target landmarks drawn in blue.
   */
  private def guiLoggers(target: PixelImage[RGBA], targetLM: Map[String, TLMSLandmark2D], renderer: MoMoRenderer,
                         textureTriangulation: scalismo.mesh.TriangleList, textureShape: RenderParameter => TriangleMesh3D) = {
    val meanBFM = GravisMeshIO.readMSHMesh(new File("/export/faces/model/model2012.2/reference/mean2012_l7_bfm_pascaltex.msh.gz")).get
    // the BFM texture map indexes the triangles of textureShape
    assert(meanBFM.triangleMesh.triangulation == textureTriangulation)
    val texMapBFM = meanBFM.getSingleTextureColor[RGBA]().get.textureMapping
    val imgView = ImagePanel(target.map(_.toRGB))
    val exTexView = ImagePanel(PixelImage(1024, 512, (_: Int, _: Int) => RGB.Black))
    stack(shelf(ImagePanel(target.map(_.toRGB)), imgView), exTexView).displayInNewFrame("Fitting Logger")

    val lmDrawer = new ParametricImageRenderer[RGBA] {
      override def renderImage(p: RenderParameter): PixelImage[RGBA] = LandmarksDrawer.drawLandmarks(renderer.renderImage(p),
        targetLM.keys.flatMap(renderer.renderLandmark(_, p)).toIndexedSeq, RGBA(0, 0, 1, 0.8), 8)
    }
    val texExRenderer = new ParametricImageRenderer[RGBA] {
      override def renderImage(p: RenderParameter): PixelImage[RGBA] = {
        val shape = textureShape(p)
        val onSurface = TextureExtraction.imageAsSurfaceProperty(shape, p.pointShader, target)
        TextureMappedProperty.fromSurfaceProperty(onSurface, shape.triangulation, texMapBFM, PixelImageDomain(1024, 512), None)
          .texture.map(_.getOrElse(RGBA(1.0, 1.0, 0.0, 0.0)))
      }
    }
    def show(panel: ImagePanel[RGB]) = (image: PixelImage[RGBA]) => panel.updateImage(image.map(_.toRGB))
    (StateRenderLogger(renderer, show(imgView)), StateRenderLogger(texExRenderer, show(exTexView)), StateRenderLogger(lmDrawer, show(imgView)))
  }
}
