/*
 * Seeds a model rendered with its pose shifted aside, clicked landmarks without the nose tip and
 * one Gaussian detection map per landmark, runs the landmark fitter, then checks its printed
 * scores, its images and the nose-tip posterior.
 */
package faces.apps

import java.io.File

import faces.color.RGBA
import faces.image.{PixelImage, PixelImageIO}
import faces.landmarks.TLMSLandmarksIO
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.Vector

class LMFitterTest {

  /**
   * Landmark maps of the model moved aside, clicked landmarks without the nose tip: the fit improves on its start,
   * the nose tip's posterior centres on its map.
   */
  @Test def fitsPoseToLandmarkMaps(): Unit = {
    val p = Fixtures.parameters(expression = false)
    // A shift of 40 along x and 10 along y in model space moves where the target and its landmarks
    // appear in the 40 x 40 image.
    val moved = p.copy(pose = p.pose.copy(translation = p.pose.translation + Vector(40, 10, 0)))
    val model = "/export/faces/model/model2015.1/model2015-1_l7_face12_rms.h5"
    Fixtures.model(model)
    Fixtures.target("/home/user01/work/standardexperiment/originals/ws_13.png", model, moved)
    val clicked = Fixtures.tlms("/home/user01/work/standardexperiment/landmarks/ws_13_face0.tlms", moved)
    // Rewriting the file without center.nose.tip leaves that landmark to its detection map alone.
    TLMSLandmarksIO.write2D(TLMSLandmarksIO.read2D(clicked).get.filter(_.id != "center.nose.tip"), clicked).get
    val seen = Fixtures.landmarks.mapValues(moved.renderTransform(_))
    // Each map is a Gaussian blob exp(-d²/8) centred on the landmark's projected position; at a
    // distance of 2 px it falls to exp(-0.5), about 0.61.
    for ((tag, s) <- seen) Fixtures.image(s"/export/storage/user02/detections/StdExp/ws_13/fb0/ws_13_$tag.png", PixelImage(40, 40, (x, y) => {
      val g = math.exp(-(math.pow(x - s.x, 2) + math.pow(y - s.y, 2)) / 8); RGBA(g, g, g, 1.0) }))
    val out = "/tmp/LMFitter-ws_13/"
    new File(out).mkdirs()
    val printed = Fixtures.output(LMFitter.main(Array()))
    // Takes the number after the first match of the key and a colon, so Best, Last and First each
    // come from their first printed line.
    def value(key: String) = s"$key: ([-0-9.E]+)".r.findFirstMatchIn(printed).get.group(1).toDouble
    assertTrue(value("Best") >= value("Last") && value("Best") > value("First"))
    for (f <- Seq("best", "first", "last")) assertEquals(40, PixelImageIO.read[RGBA](new File(out + f + ".png")).get.width)
    val post = PixelImageIO.read[Double](new File(out + "posterior_center.nose.tip.png")).get
    // The posterior's centroid, weighting each pixel position by its value, must lie within 1.5 px
    // of the projected nose tip on each axis.
    val pixels = for (x <- 0 until 40; y <- 0 until 40) yield (x, y, post(x, y))
    val nose = seen("center.nose.tip")
    // the start puts the nose tip at (19.5, 19.5), the maps at about (25.9, 17.9)
    assertEquals(nose.x, pixels.map(c => c._1 * c._3).sum / pixels.map(_._3).sum, 1.5)
    assertEquals(nose.y, pixels.map(c => c._2 * c._3).sum / pixels.map(_._3).sum, 1.5)
  }
}
