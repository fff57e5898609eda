/*
 * Round-trips 2D and 3D TLMS landmark lists through one temporary file. Each write replaces the
 * previous content.
 */
package faces.landmarks

import java.io.File

import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.Point

class TLMSLandmarksIOTest {
  @Test def roundTrips2DAnd3D(): Unit = {
    val file = File.createTempFile("landmarks", ".tlms")
    file.deleteOnExit()
    // The second landmark is invisible and has a small fractional coordinate, so both visibility
    // and precision must survive.
    val lms2 = IndexedSeq(TLMSLandmark2D("left.eye", Point(10.5, -3.25), visible = true), TLMSLandmark2D("nose", Point(1e-3, 200), visible = false))
    TLMSLandmarksIO.write2D(lms2, file).get
    assertEquals(lms2, TLMSLandmarksIO.read2D(file).get)
    val lms3 = IndexedSeq(TLMSLandmark3D("chin", Point(0.1, -73, 102.75), visible = true))
    TLMSLandmarksIO.write3D(lms3, file).get
    assertEquals(lms3, TLMSLandmarksIO.read3D(file).get)
    // a 3D file is no 2D landmark list
    assertTrue(TLMSLandmarksIO.read2D(file).isFailure)
  }
}
