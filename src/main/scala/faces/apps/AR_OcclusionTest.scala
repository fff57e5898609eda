/*
 * Runs an occlusion-aware fit on every PNG image in one directory, in parallel. Two face models
 * are loaded once and shared by all targets. Each target's landmark file and output directory come
 * from its base name, and any target whose output directory already exists is skipped.
 */
package faces.apps

import java.io.File

import faces.momo.MoMoExpress

import scala.reflect.io.Path
import scala.util.Random

/**
  * Sampling-Based Fitting Experiments
  *
  */
object AR_OcclusionTest extends App {

  // Must run before the models below are loaded.
  scalismo.initialize()

  val seed = 1024L
  implicit val rnd = new Random(seed)

  val lmDir = "/home/user/work/chanvese/fitting_tests/fullDB/AR_maskEval/"
  val originalsDir = "/home/user/work/chanvese/fitting_tests/fullDB/AR_maskEval/"
  val fileType = "png"
  val outBaseDir = "/export/storage/user/sampling-experiments/2016_06_15_AR_Occlusions_Ex/"

  // load face models
  val model = MoMoExpress.load(new File("/export/faces/model/model2015.1/model/model2015-1_l7_face12_nomouth_pca.h5")).get
  val recoMoMoFace12ToBFM = MoMoExpress.load(new File("/export/faces/model/model2015.1/reconstructive/model2015-1_l7_face12_nomouth_to_bfm_l7_rms.h5")).get
  val illuminationPriorMaskPath = "/home/user/work/chanvese/regionsForRansacPrior/gray/maskPrior_face12_nomouth.msh.gz"

  // experiment settings
  val files = new File(originalsDir)
    .listFiles
    .filter(f => f.getName.endsWith(s".$fileType"))
    .filter(f => f.getName.contains(""))
  /**
   * Drops the last four characters, which are the dot and the three-letter fileType, so
   * "img01.png" becomes "img01".
   */
  val listTarget = files // list containing names of files without filetype
    .map(p => p.getName)
    .map(n => n.substring(0, n.length - 4))

  listTarget.par.foreach(targetName => {
    // file paths for the current target
    val targetFn = originalsDir + targetName + s".$fileType"
    val lmFn = lmDir + targetName + "_face0.tlms"
    val outPath = outBaseDir + targetName + "/"

    // An existing directory marks the target as done. It is created before fitting starts, so a
    // rerun also skips a target whose fit failed.
    if (!Path(outPath).exists) {
      Path(outPath).createDirectory(failIfExists = false)
      OcclusionFitScript.fit(targetFn, lmFn, outPath, model, recoMoMoFace12ToBFM, false, illuminationPriorMaskPath)
    }
  })
}
