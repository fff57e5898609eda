/*
 * Runs one neutral-model fit of a single desktop image and its landmark file, writing results to a
 * temporary folder.
 */
package faces.apps

import faces.momo.MoMo

object SamplingTest extends App {
  scalismo.initialize()

  val seed = 1024L
  /**
   * Implicit generator with a fixed seed, so repeated runs can draw the same random sequence.
   */
  implicit val rnd = new scala.util.Random(seed)

  val targetFn = "/home/user/Desktop/target.jpg"
  val lmFn     = "/home/user/Desktop/target_face0.tlms"
  val outPath  = "/tmp/neutralFit"

  val model: MoMo = MoMo.load(new java.io.File(
    "/export/faces/model/model2012.2/statismo-0.9/model2012-face12-l7-rms.h5"))
    .get
  val recoMoMoFace12ToBFM: MoMo = MoMo.load(new java.io.File(
    "/export/faces/model/model2012.2/statismo-0.9/model2012-reconstructive-face12-l7-to-bfm-l7-pca.h5"))
    .get

    StandardFitScript.fit(targetFn, lmFn, outPath, model, recoMoMoFace12ToBFM, true)
}
