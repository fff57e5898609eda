/*
 * Fits a single image with its landmark file, writing results to one output path, after loading an
 * analysis model and a reconstructive model.
 */
package faces.apps

import java.io.File

import faces.momo.MoMoExpress

import scala.util.Random

/**
 * Sampling-Based Fitting Experiments
 *
 */
object ExpressionSamplingTest extends App {
  scalismo.initialize()

  val seed = 1024L
  implicit val rnd = new Random(seed)

  val targetFn = "/home/user/Desktop/target.jpg"
  val lmFn = "/home/user/Desktop/target_face0.tlms"
  val outPath = "/tmp/expressFit"

  // load face models
  val model = MoMoExpress.load(new File("/export/faces/model/model2015.1/model/model2015-1_l7_face12_nomouth_pca.h5")).get
  /**
   * `.get` throws if a model fails to load, so the program ends before fitting.
   */
  val recoMoMoFace12ToBFM = MoMoExpress.load(new File("/export/faces/model/model2015.1/reconstructive/model2015-1_l7_face12_nomouth_to_bfm_l7_rms.h5")).get

  ExpressionFitScript.fit(targetFn, lmFn, outPath, model, recoMoMoFace12ToBFM, true)
}
