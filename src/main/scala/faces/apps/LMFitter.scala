/*
 * Fits the pose of a face model to a target image by Metropolis-Hastings sampling, scored against
 * per-landmark detection maps, and then writes rendered results. main parses command-line options
 * into a Config and passes it to fit. fit loads the model, the image and an optional list of
 * clicked landmarks, builds a mixture of rotation, translation and scaling proposals, and runs
 * 10000 steps. It then writes renderings of the best, first and last samples, plus one normalised
 * posterior map per landmark.
 */
package faces.apps

import java.io.File

import faces.color.RGBA
import faces.image.PixelImageIO
import faces.image.PixelImageConversion._
import faces.landmarks.{ LandmarkMapsLoader, TLMSLandmark2D, TLMSLandmarksIO }
import faces.momo.MoMo
import faces.parameters._
import faces.sampling.face.MoMoRenderer
import faces.sampling.face.evaluators.PointEvaluators._
import faces.sampling.face.evaluators.{LandmarksEvaluator, LandmarksMapEvaluator}
import faces.sampling.face.loggers.{LMMapsARLogger, LMMapsStateLogger, PrintLogger}
import faces.sampling.face.proposals.{GaussianRotationProposal, GaussianScalingProposal, GaussianTranslationProposal}
import faces.sampling.face.proposals.ParameterProposals.implicits._
import faces.utils.Utilities
import scalismo.geometry.{Point, Vector, Vector3D, _2D}
import scalismo.sampling.algorithms.MetropolisHastings
import scalismo.sampling.loggers.AcceptRejectLoggerContainer
import scalismo.sampling.proposals.MixtureProposal
import scalismo.sampling.proposals.MixtureProposal.implicits._
import scalismo.sampling.DistributionEvaluator

import scala.util.Random

object LMFitter {

  /**
   * Options for a run, each of which a command-line flag in main can override. _logDir and _tmpDir
   * default to an empty path, which logDir and tmpDir treat as unset.
   */
  case class Config(model: scala.reflect.io.Path = scala.reflect.io.Path("/export/faces/model/model2015.1/model2015-1_l7_face12_rms.h5"),
                    target: scala.reflect.io.Path = scala.reflect.io.Path("/home/user01/work/standardexperiment/originals/ws_13.png"),
                    landmarks: scala.reflect.io.Path = scala.reflect.io.Path("/home/user01/work/standardexperiment/landmarks/ws_13_face0.tlms"),
                    lmMapsDir: scala.reflect.io.Path = scala.reflect.io.Path("/export/storage/user02/detections/StdExp/ws_13/fb0"),
                    outDir: scala.reflect.io.Path = scala.reflect.io.Path("/tmp/LMFitter-ws_13/"),
                    _logDir: scala.reflect.io.Path = scala.reflect.io.Path(""), // set with --log-directory
                    _tmpDir: scala.reflect.io.Path = scala.reflect.io.Path(""), // set with --temporary-directory
                    help: Boolean = false) {
    // returns logDir if defined, otherwise tmpDir is returned if defined, as fallback outDir is returned
    def logDir() = { if (!_logDir.isEmpty) _logDir else { if (!_tmpDir.isEmpty) _tmpDir else outDir } }
    // returns tmpDir if defined, otherwise logDir is returned if defined, as fallback outDir is returned
    def tmpDir() = { if (!_tmpDir.isEmpty) _tmpDir else { if (!_logDir.isEmpty) _logDir else outDir } }
  }

  /**
   * With -h the usage text is printed and no fitting happens, even if other options are also
   * given.
   */
  def main(args: Array[String]): Unit = {

    // Each option returns a changed copy of the Config, so any flag not given keeps its default
    // from Config.
    val parser = new scopt.OptionParser[Config]("EvalGeneralization") {
      head("EvalGeneralization", "0.1") // Name and version of program
      opt[Unit]('h', "help").action((_, c) => c.copy(help = true)).text("display help message")
      opt[String]('m', "model").action((x, c) => c.copy(model = scala.reflect.io.Path(x))).text("model")
      opt[String]('t', "target").action((x, c) => c.copy(target = scala.reflect.io.Path(x))).text("taget image")
      opt[String]('O', "ouput-directory").action((x, c) => c.copy(outDir = scala.reflect.io.Path(x))).text("directory for results")
      opt[String]('l', "landmarks").action((x, c) => c.copy(landmarks = scala.reflect.io.Path(x))).text("landmarks for target image")
      opt[String]('M', "maps-directory").action((x, c) => c.copy(lmMapsDir = scala.reflect.io.Path(x))).text("directory containing maps")
      opt[String]('T', "temporary-directory").action((x, c) => c.copy(_tmpDir = scala.reflect.io.Path(x))).text("directory for temporary files")
      opt[String]('L', "log-directory").action((x, c) => c.copy(_logDir = scala.reflect.io.Path(x))).text("directory for log files")
    }
    scalismo.initialize()
    parser.parse(args, Config()) match {
      case Some(cfg) =>
        if (cfg.help) parser.showUsage()
        else fit(cfg)
      case None =>
        println("Please read the usage output or the manual.")
    }
  }

  def fit(cfg: Config): Unit = {

    // Scalismo is initialised here as well as in main, so fit does not depend on main having done
    // it.
    scalismo.initialize()
    // The seed is fixed and every proposal draws from this same Random, so repeated runs on
    // identical inputs produce the same chain.
    val seed = 1024L
    implicit val rnd = new Random(seed)

    // The .get calls here throw if the model or the image cannot be read, which ends the run
    // before any sampling.
    val model = MoMo.load(new File(cfg.model.toString)).get

    val target = PixelImageIO.read[RGBA](new File(cfg.target.toString)).get

    println("Load optional landmark list ...")
    val targetLMList: IndexedSeq[TLMSLandmark2D] =
      if (!cfg.landmarks.isEmpty) {
        val lml = TLMSLandmarksIO.read2D(new File(cfg.landmarks.toString)).get
        lml
      } else {
        IndexedSeq.empty
      }
    // Landmarks are keyed by id; if the file lists an id twice, the later entry wins in toMap.
    val targetLM: Map[String, TLMSLandmark2D] = targetLMList.map(lm => lm.id -> lm).toMap

    // The starting parameters are the default square setup rescaled to the target image's domain.
    val init: RenderParameter = RenderParameter.defaultSquare.adaptToImageSize(target.domain)

    // This one cached renderer is shared by every evaluator and logger below.
    val modelRenderer = MoMoRenderer(model, RGBA.BlackTransparent).cached

    // Pose proposals
    val yawProposal = new GaussianRotationProposal(Vector3D.unitY, 0.1f, rnd)
    // Each axis gets its own Gaussian rotation proposal with spread 0.1, and all three draw from
    // the seeded rnd.
    val pitchProposal = new GaussianRotationProposal(Vector3D.unitX, 0.1f, rnd)
    val rollProposal = new GaussianRotationProposal(Vector3D.unitZ, 0.1f, rnd)

    // Yaw is picked 60%, pitch 30% and roll 10% of the time; these weights sum to 1.
    val rotationProposal = MixtureProposal(
      0.6 *: yawProposal +
        0.3f *: pitchProposal +
        0.1f *: rollProposal
    ).toParameterProposal
    val translationProposal = new GaussianTranslationProposal(Vector(10.0, 10.0), rnd).toParameterProposal
    val scalingProposal = new GaussianScalingProposal(0.06f, rnd).toParameterProposal

    // Each step changes only one of rotation, translation or scale, whichever the mixture picks.
    val poseProposal = MixtureProposal(rotationProposal + translationProposal + scalingProposal)

    // Clicked landmarks evaluator
    println("Setup clicked landmarks evaluator ...")
    val knownLMTags = model.landmarks.keySet
    val pointEval = new IsotropicGaussianPointEvaluator[_2D](4.0)
    val LMPointEvaluators =
      // A point evaluator is built only for landmarks that are both defined on the model and
      // present in the target list. Without a landmarks file this map is empty.
      knownLMTags.intersect(targetLM.keySet).map {
        lm => lm -> pointEval.toDistributionEvaluator(targetLM(lm).point)
      }.toMap
    val landmarksEvaluator = new LandmarksEvaluator(LMPointEvaluators.keySet, modelRenderer, LMPointEvaluators)

    // Landmark maps evaluator
    println("Setup landmark maps evaluator ...")
    // Requests one map per model landmark tag from the maps directory. The keys of the result, not
    // the model's tag set, decide which landmarks the map evaluator and the loggers cover.
    val targetMaps = LandmarkMapsLoader(knownLMTags.toSeq, cfg.lmMapsDir.toString(), 0.01, 0.01)

    val LMMapsEvaluators = targetMaps.map {
      m => m._1 -> new LandmarksMapEvaluator(5f, m._2)
    }

    // lmEval is the target used both for sampling and for picking the best sample. It scores only
    // the map-based landmarks.
    val lmEval = new LandmarksEvaluator(LMMapsEvaluators.keySet, modelRenderer, LMMapsEvaluators)

    // Combined landmark map and point evaluator
    println("Combined (map & point) landmark evaluator")
    // The nose tip's point evaluator, where the target landmarks have "center.nose.tip" (not so
    // with no landmarks file). Being on the right of ++, it replaces any map evaluator with the
    // same key.
    val lmEvaluators: Map[String, DistributionEvaluator[Point[_2D]]] = LMMapsEvaluators ++
      LMPointEvaluators.filterKeys(_ == "center.nose.tip")
    val landmarksEvaluatorMaps = new LandmarksEvaluator(lmEvaluators.keySet, modelRenderer, lmEvaluators)

    // Landmark map loggers
    println("Setup landmark map loggers ...")
    val mapLogger = new LMMapsARLogger(targetMaps.keySet, modelRenderer, target)
    val stateLogger = new LMMapsStateLogger(targetMaps.keySet, modelRenderer, target)

    println("Sample with landmarks ...")
    // Limits the model instance with withNumberOfCoefficients(50, 50). Any other kind of render
    // object stops the run with an exception.
    val init50 = init.renderObject match {
      case momo: MoMoInstance => init.copy(renderObject = momo.withNumberOfCoefficients(50, 50))
      case _ => throw new Exception("expects MoMoInstance")
    }
    val printLogger = PrintLogger[RenderParameter]()
    val bestLogger = scalismo.sampling.loggers.BestSampleLogger(lmEval)
    // Accept and reject events go to both the posterior map logger and the console logger.
    val mhLogger = AcceptRejectLoggerContainer[RenderParameter](Seq(mapLogger, printLogger))
    // bestLogger keeps the sample with the highest lmEval value seen during the chain.
    val poseFitter = MetropolisHastings(poseProposal, lmEval, mhLogger).loggedWith(bestLogger)
    // The iterator is lazy, so toIndexedSeq is what actually runs all 10000 steps inside the
    // timer. It also keeps every sample, which the first and last renderings below need.
    val initLMSamples = Utilities.time("lm maps") {
      poseFitter.iterator(init50).take(10000).toIndexedSeq
    }

    println("Write results and posterior maps ...")
    // The .get here fails only if the best logger saw no sample at all.
    val image = modelRenderer.renderImage(bestLogger.currentBestSample().get)
    PixelImageIO.write[RGBA](image, new File((cfg.outDir / "best.png").toString()))
    println("Best: " + bestLogger.currentBestValue().get)

    // head is the chain's first sample and last is its state after the final step. Both are scored
    // with lmEval so they can be compared with the best value.
    val image1 = modelRenderer.renderImage(initLMSamples.head)
    PixelImageIO.write[RGBA](image1, new File((cfg.outDir / "first.png").toString()))
    println("First: " + lmEval.logValue(initLMSamples.head))

    val image2 = modelRenderer.renderImage(initLMSamples.last)
    PixelImageIO.write[RGBA](image2, new File((cfg.outDir / "last.png").toString()))
    println("Last: " + lmEval.logValue(initLMSamples.last))

    // normalize each posterior map to its maximum before writing it
    mapLogger.outMaps.map(item => {
      // The maximum is taken from a copy of the data, then transform divides every value by it so
      // the peak becomes 1. For example, values 0.5 and 2.0 become 0.25 and 1.0.
      val max = item._2.copyData.max
      item._2.transform(f => f / max)
      val img = item._2.toImage
      // Writes one file per landmark, named posterior_ followed by that landmark's key.
      PixelImageIO.write[Double](img, new File((cfg.outDir / ("posterior_" + item._1 + ".png")).toString()))
    })

  }

}
