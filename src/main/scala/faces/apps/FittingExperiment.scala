/*
 * Fits a face model to every file in the targets/originals folder under the base directory,
 * running the fits in parallel. Both models load once at startup and every fit shares them. Each
 * fit reads a PNG and a landmark file named from the file stem, and writes into its own output
 * subdirectory.
 */
package faces.apps

import java.io.File

import faces.momo.MoMo
import faces.parameters.RenderParameter

case class FittingExperiment(outputDir : String, baseFn : String, modelFn : String)

object FittingExperiment extends App {

  // Runs before any model is loaded.
  scalismo.initialize()

  val experiment: FittingExperiment = new FittingExperiment(
    outputDir = "/export/storage/user01/experiments/cgp-beispiele/results",
    baseFn = "/export/storage/user01/experiments/cgp-beispiele/",
    modelFn = "/export/storage/user02/sampling-experiments/2016_04_04_constBG_manual_cleaned/fit/model2009-face12-rms.h5"
  )

  val outputDir = experiment.outputDir

  val guiEnabled: Boolean = false

  val id = "005_01_01_080_16"
  val baseFn = experiment.baseFn
  val modelFn = experiment.modelFn

  /**
   * .get throws if loading fails, so the app stops before any fit starts.
   */
  val model = MoMo.load(new File(modelFn)).get

  val recoMoMoFace12ToBFM: MoMo = MoMo.load(new File("/export/faces/model/model2012.2/statismo-0.9/model2012-reconstructive-face12-l7-to-bfm-l7-pca.h5")).get

  //loop over id's in folder

  val files: Seq[File] = new File(baseFn, "targets/originals/").listFiles().filter(_.isFile).toSeq
  // Output lines from parallel fits can interleave.
  files.par.foreach { f =>
    val fn = f.getName
    // strip the four-character file extension
    val id = fn.slice(0, fn.length() - 4)
    println(id)
    fitId(id, baseFn, outputDir)
    println(s"completed: $id")
  }

  // method to fit a single id
  def fitId(id: String, baseFn: String, outputDir: String): Option[RenderParameter] = {
    // For example, id "005_01_01_080_16" gives "005_01_01_080_16.png" and
    // "005_01_01_080_16_face0.tlms".
    val targetFn = baseFn + s"/targets/originals/$id.png"
    val lmFn = baseFn + s"/targets/landmarks/${id}_face0.tlms"

    //create necessary directory so writing doesn't fail later
    Helpers.createIdDir(s"$outputDir/$id/")

    StandardFitScript.fit(targetFn, lmFn, s"$outputDir/$id", model, recoMoMoFace12ToBFM, visualizationEnabled = false)

  }

}
