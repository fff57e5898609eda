/*
 * Loads the PNG maps in a directory whose path contains a known tag, rescales every pixel to
 * absorb the given false positive and false negative rates, takes its log, and returns the images
 * keyed by tag.
 */
package faces.landmarks

import java.io.File

import faces.image.{PixelImage, PixelImageConversion}
import faces.image.PixelImageIO

object LandmarkMapsLoader {

  private def correctFpFnRates(in: PixelImage[Double], falsePositiveRate: Double, falseNegativeRate: Double): PixelImage[Double] = {
    // Maps v to v*(1-fp-fn)+fn, so 0 becomes fn and 1 becomes 1-fp; with fp=0.1 and fn=0.05, 0.5
    // becomes 0.475.
    in.map(e => e*(1.0-(falsePositiveRate+falseNegativeRate)) + falseNegativeRate)
  }

  def apply(knownTags: Seq[String], inputDirectory: String, falsePositiveRate: Double, falseNegativeRate: Double): Map[String, PixelImage[Double]] = {

    val fileNames = new File(inputDirectory).listFiles.map(_.getAbsolutePath).filter(_.endsWith(".png"))

    val targetMapFileList = fileNames.filter(fn => knownTags.exists(fn contains _))
    // The first tag in knownTags order that the path contains wins; if two files share a tag,
    // toMap keeps the later one.
    val targetMapTagList = targetMapFileList.map(fn => knownTags.find(p => fn contains p).get)
    val loadedTargetMaps = targetMapFileList.map(fn => PixelImageIO.read[Double](new File(fn))(PixelImageConversion.BufferedImageConverterDouble).get)
    val correctedTargetMaps = loadedTargetMaps.map(img => correctFpFnRates(img, falsePositiveRate, falseNegativeRate).map(breeze.numerics.log(_)))

    targetMapTagList.zip(correctedTargetMaps).toMap
  }

}
