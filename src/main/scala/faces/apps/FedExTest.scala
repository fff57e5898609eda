/*
 * Fits the expression model to every JPEG in the originals directory, one parallel task per image,
 * and writes each result to its own folder under the output base. Each image's landmark file is
 * found by adding "_face0.tlms" to the image's base name. Both models are loaded once, before the
 * loop, and shared by all tasks. A failure on one target is printed and the batch goes on.
 */
package faces.apps

import java.io._

import faces.momo.MoMoExpress

import scala.reflect.io.Path

object FedExTest extends App {
  scalismo.initialize()

  val seed = 1024L
  implicit val rnd = new scala.util.Random(seed)

  val dataBaseDir = "/export/data/user/facedb/federer/"
  val lmDir = dataBaseDir + "/landmarks/"
  val originalsDir = dataBaseDir + "/originals/"
  val fileType = "jpg"
  val outBaseDir = "/export/data/user/sampling-experiments/FedEx/"

  val model: MoMoExpress = MoMoExpress.load(new java.io.File(
    "/export/faces/model/model2015.1/model/model2015-1_l7_face12_nomouth_pca.h5"))
    .get
  val recoMoMoFace12ToBFM: MoMoExpress = MoMoExpress.load(new java.io.File(
    "/export/faces/model/model2015.1/reconstructive/model2015-1_l7_face12_nomouth_to_bfm_l7_rms.h5"))
    .get

  val files = new File(originalsDir).listFiles.filter(_.getName.endsWith("." + fileType))
  /**
   * Cuts the last four characters, so "a.jpg" becomes "a"; this only strips the extension while
   * fileType has three letters.
   */
  val listTarget = files.map(p => p.getName.substring(0, p.getName.length - 4))

  listTarget.par.foreach { targetName =>
    val targetFn = originalsDir + targetName + "." + fileType
    val lmFn     = lmDir + targetName + "_face0.tlms"
    val outPath  = outBaseDir + targetName + "/"

    // targets that already have an output directory are skipped
    if (!Path(outPath).exists) {
      try {
        // The folder is made before fitting, so a later run also skips targets whose fit threw.
        Path(outPath).createDirectory(failIfExists = false)
        ExpressionFitScript.fit(targetFn, lmFn, outPath, model, recoMoMoFace12ToBFM, false)
      } catch {
        case e: Exception => println("exception catched for target: " + targetName)
      }
    }
  }
}
