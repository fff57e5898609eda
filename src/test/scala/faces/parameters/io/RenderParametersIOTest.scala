/*
 * Round-trips render parameters through .rps JSON files. Three parameter sets cover both render
 * object kinds, a directional light, a colour contrast transform and a spherical harmonics light,
 * and each must read back equal. The path-based functions then write and read a single instance
 * under the key morphableModel.
 */
package faces.parameters.io

import java.io.File

import faces.color.RGB
import faces.parameters._
import faces.render.ColorTransformWithColorContrast
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.Vector

class RenderParametersIOTest {

  @Test def rpsFilesRoundTripEveryRenderObjectAndLight(): Unit = {
    val file = File.createTempFile("params", ".rps")
    // Pose and camera fields are all set away from their defaults, including orthographic and a
    // principal point, so a dropped field breaks equality.
    val base = RenderParameter.defaultSquare.copy(pose = Pose(1.1, Vector(1.0, 2.0, -900.0), 0.1, -0.2, 0.3),
      camera = Camera.default.copy(principalPoint = Vector(0.1, -0.2), orthographic = true, yaw = 0.4))
    val momo = MoMoInstance(IndexedSeq(1.0, -2.5), IndexedSeq(0.5), "file:/models/m.h5")
    val express = MoMoExpressInstance(IndexedSeq(1.0), IndexedSeq(), IndexedSeq(0.25, 3.0), "m.h5")
    val params = Seq(
      base.copy(renderObject = momo),
      base.withLight(DirectionalLight(RGB(0.3), RGB(0.7), Vector(1.0, 1.0, 2.0), RGB(0.1), 12.0))
        .copy(colorTransform = ColorTransformWithColorContrast(RGB(1.1, 0.9, 1.0), 0.8, RGB(0.01, 0.0, 0.0))),
      base.copy(renderObject = express).withEnvironmentMap(SphericalHarmonicsLight.fromAmbientDiffuse(RGB(0.2), RGB(0.8), Vector(0.5, 0.0, 0.5))))
    // Each round overwrites the same file, so the last write leaves the expression parameters for
    // the read below.
    for (p <- params) {
      RenderParametersIO.toFile(p, file).get
      assertEquals(p, RenderParametersIO.fromFile(file).get)
    }
    // the render object of the last file, read alone: an expression instance gives its neutral part
    assertEquals(express.toMoMoInstancePart,
      RenderParametersIO.fromFileWithPath(file.getAbsoluteFile, "morphableModel")(RenderParameterJSONFormatV2.readMoMoInstance).get)
    // a file holding only an instance under a key
    RenderParametersIO.toFileWithPath(momo, file, "morphableModel", RenderParameterJSONFormatV2.writeMoMoInstance).get
    assertEquals(momo, RenderParametersIO.fromFileWithPath[MoMoInstance](file, "morphableModel")(RenderParameterJSONFormatV2.readMoMoInstance).get)
    // A file holding only the instance is not a full parameter file, so reading it as one fails.
    assertTrue(RenderParametersIO.fromFile(file).isFailure)
    file.delete()
  }
}
