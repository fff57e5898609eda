/*
 * Checks that manipulating a photo of the sphere model looks like rendering the manipulated
 * instance directly. The photo is the rendered mean with its background filled grey. Zero
 * coefficients must leave it pixel-for-pixel unchanged.
 */
package faces.manipulation

import breeze.linalg.DenseVector
import faces.color.RGBA
import faces.deluminate.SphereModel
import faces.momo.MoMoCoefficients
import faces.parameters.ParametricRenderer
import faces.warp.PoissonExtrapolator
import org.junit.Assert._
import org.junit.Test

class FaceManipulationTest {
  @Test def renderedManipulationLooksLikeTheManipulatedModel(): Unit = {
    val (model, parameters) = (SphereModel.model, SphereModel.parameters)
    val photo = ParametricRenderer.renderParameterVertexColorMesh(parameters, model.mean).map(c => if (c.a > 0) c else RGBA(0.2, 0.2, 0.2))
    def manipulated(shape: Double, color: Double) =
      // PoissonExtrapolator extends the warp beyond the rendered face.
      FaceManipulation.renderManipulation(parameters, model.mean, photo, model, MoMoCoefficients(DenseVector(shape), DenseVector(color)), PoissonExtrapolator())
    assertEquals(photo.values, manipulated(0, 0).values)
    // shifted by 8 along x (about 4 pixels) and bluer: compared with a rendering of that instance inside the sphere
    val result = manipulated(8, 0.25)
    val expected = ParametricRenderer.renderParameterVertexColorMesh(parameters, model.instance(MoMoCoefficients(DenseVector(8.0), DenseVector(0.25))))
    // Counts only pixels whose neighbours two pixels away in four directions are also covered, so
    // edge pixels are left out. The 2..125 range keeps those offsets inside the 128x128 image.
    val inside = for (x <- 2 until 126; y <- 2 until 126 if Seq((0, 0), (2, 0), (-2, 0), (0, 2), (0, -2)).forall(d => expected(x + d._1, y + d._2).a > 0)) yield (x, y)
    def error(img: (Int, Int) => RGBA) = inside.map { case (x, y) => (img(x, y).toRGB - expected(x, y).toRGB).map(math.abs).sum }.sum / inside.size
    // The unmanipulated photo must differ by over 0.1, so a small error really shows that the
    // shift and colour change were applied.
    assertTrue(error(result(_, _)) < 0.01 && error(photo(_, _)) > 0.1)
  }
}
