/*
 * Runs the expression fit on every PNG image in one directory, in parallel. Each landmark file and
 * output directory come from the image's base name. The models are loaded once and shared by all
 * targets, and a target whose output directory already exists is skipped.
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
object MultiPIE_ExTest extends App {

  scalismo.initialize()

  val seed = 1024L
  implicit val rnd = new Random(seed)

  val lmDir = "/export/storage/user/facedb/multipiecropped/expressions/"
  val originalsDir = "/export/storage/user/facedb/multipiecropped/expressions/"
  val fileType = "png"
  val outBaseDir = "/export/storage/user/sampling-experiments/2016_06_08_MultiPIE_EX/"

  // load face models
  val model = MoMoExpress.load(new File("/export/faces/model/model2015.1/model/model2015-1_l7_face12_nomouth_pca.h5")).get
  val recoMoMoFace12ToBFM = MoMoExpress.load(new File("/export/faces/model/model2015.1/reconstructive/model2015-1_l7_face12_nomouth_to_bfm_l7_rms.h5")).get

  // experiment settings
  val files = new File(originalsDir)
    .listFiles
    .filter(f => f.getName.endsWith(s".$fileType"))
    .filter(f => f.getName.contains(""))
  /**
   * Cutting four characters strips ".png", so "001_01.png" gives "001_01".
   */
  val listTarget = files // list containing names of files without filetype
    .map(p => p.getName)
    .map(n => n.substring(0, n.length - 4))

  listTarget.par.foreach(targetName => {
    // file paths for the current target
    val targetFn = originalsDir + targetName + s".$fileType"
    val lmFn = lmDir + targetName + "_face0.tlms"
    val outPath = outBaseDir + targetName + "/"

    if (!Path(outPath).exists) {
      // An exception only prints the target name and lets the other targets go on. The directory
      // made first stays behind, so a rerun skips that target too.
      try {
        Path(outPath).createDirectory(failIfExists = false)
        ExpressionFitScript.fit(targetFn, lmFn, outPath, model, recoMoMoFace12ToBFM, false)
      } catch {
        case e: Exception => println("exception catched for target: " + targetName)
      }
    }
  })
}
