/*
 * Builds a synthetic textured sphere model and checks that spherical-harmonics light can be
 * recovered in two ways. One test solves the shading equations of random points directly; the
 * other optimises against a rendering. JUnit creates a fresh test instance per method, so each
 * test starts from seed 5 with the same nine-coefficient light. SphereModel is also used by the
 * face-manipulation test.
 */
package faces.deluminate

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.color.{RGB, RGBA}
import faces.deluminate.SphericalHarmonicsSolver.IlluminatedPoint
import faces.image.PixelImageDomain
import faces.mesh.MeshSurfaceSampling
import faces.momo.{MoMo, PCAModel}
import faces.parameters.{RenderParameter, SphericalHarmonicsLight}
import faces.render.PixelShaders.SphericalHarmonicsLambertShader
import faces.sampling.face.MoMoRenderer
import org.junit.Assert._
import org.junit.Test
import scalismo.common.PointId
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{TriangleCell, TriangleList, TriangleMesh3D}

/** a textured sphere (radius 60) in front of the default camera, as a model whose only directions shift it along x and make it bluer */
object SphereModel {
  /**
   * A 128x128 square image keeps renderings small.
   */
  val parameters: RenderParameter = RenderParameter.defaultSquare.copy(image = PixelImageDomain(128, 128))
  val model: MoMo = {
    // i runs 0..nt inclusive, giving (24+1)*48 = 1200 points, and each pole is repeated 48 times.
    val (nt, np) = (24, 48)
    val points = for (i <- 0 to nt; j <- 0 until np; (t, p) = (math.Pi * i / nt, 2 * math.Pi * j / np))
      yield Point(60 * math.sin(t) * math.cos(p), 60 * math.cos(t), 60 * math.sin(t) * math.sin(p))
    // j % np wraps the seam, so column j+1 = 48 refers back to column 0.
    def id(i: Int, j: Int) = PointId(i * np + j % np)
    // Two triangles per latitude-longitude cell: 24*48*2 = 2304 triangles.
    val triangles = for (i <- 0 until nt; j <- 0 until np; t <- Seq(TriangleCell(id(i, j), id(i + 1, j), id(i + 1, j + 1)), TriangleCell(id(i, j), id(i + 1, j + 1), id(i, j + 1)))) yield t
    val n = points.size
    // One-component PCA: the basis column holds 1/sqrt(n) on every coordinate of the given axis
    // and 0 elsewhere, so it has unit length. Axis 0 is x for shape and 2 is blue for colour, and
    // the variance is n.
    def pca(mean: Seq[Double], axis: Int) = PCAModel(DenseVector(mean.toArray), DenseMatrix.tabulate(3 * n, 1)((r, _) => if (r % 3 == axis) 1.0 / math.sqrt(n) else 0.0), DenseVector(n.toDouble))
    // The shape mean is the flattened points; the colour mean varies red and green sinusoidally
    // with blue fixed at 0.4; no landmarks.
    MoMo(TriangleMesh3D(points, TriangleList(triangles)), pca(points.flatMap(p => Seq(p.x, p.y, p.z)), 0),
      pca(points.flatMap(p => Seq(0.5 + 0.4 * math.sin(p.x / 15), 0.5 + 0.4 * math.cos(p.y / 20), 0.4)), 2), Map.empty)
  }
}

class DeluminateTest {
  val rnd = new scala.util.Random(5)
  /**
   * Nine RGB coefficients with channels in [0, 0.2); the first is replaced by a fixed 0.3 grey.
   */
  val light: IndexedSeq[Vector[_3D]] = IndexedSeq.fill(9)(Vector(rnd.nextDouble(), rnd.nextDouble(), rnd.nextDouble()) * 0.2).updated(0, Vector(0.3, 0.3, 0.3))

  @Test def solverRecoversTheLightOfSyntheticPoints(): Unit = {
    val points = IndexedSeq.fill(30) {
      // Normalised Gaussian samples give directions spread evenly over the sphere.
      val n = Vector(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()).normalize
      val albedo = RGB(rnd.nextDouble(), rnd.nextDouble(), rnd.nextDouble())
      // Each point pairs its normal and albedo with noise-free Lambert SH shading under the test
      // light.
      IlluminatedPoint(n, SphericalHarmonicsLambertShader.shade(albedo.toRGBA, n, light).toRGB, albedo)
    }
    // 30 points give more equations than the 9 unknowns per channel, so the deconvolved solve
    // should be exact.
    val solution = SphericalHarmonicsSolver.solveSHSystemDeconvolve(points, SphericalHarmonicsLight.lambertKernel)
    assertEquals(9, solution.coefficients.size)
    // Each recovered coefficient must lie within 1e-8 of the true one.
    for ((a, b) <- solution.coefficients.zip(light)) assertEquals(0.0, (a - b).norm, 1e-8)
  }

  @Test def optimizerRecoversTheLightOfARendering(): Unit = {
    val renderer = MoMoRenderer(SphereModel.model, RGBA.BlackTransparent)
    val target = renderer.renderImage(SphereModel.parameters.withEnvironmentMap(SphericalHarmonicsLight(light)))
    // half of the samples lie on the back of the sphere and must be left out
    val estimate = SphericalHarmonicsOptimizer(renderer, target).optimize(SphereModel.parameters, MeshSurfaceSampling.sampleUniformlyOnSurface(400)(_)(rnd))
    def error(l: SphericalHarmonicsLight) = {
      // Only pixels the target covers (alpha > 0) count; the error is summed absolute RGB
      // difference.
      val diff = renderer.renderImage(SphereModel.parameters.withEnvironmentMap(l)).values.zip(target.values).filter(_._2.a > 0).map(p => (p._1 - p._2).toRGB.map(math.abs).sum)
      diff.sum / diff.size
    }
    // The ambient-white bound shows the error measure separates a wrong light from the estimate.
    assertTrue(error(estimate) < 0.01 && error(SphericalHarmonicsLight.ambientWhite) > 0.1)
  }
}
