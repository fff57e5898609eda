/*
 * Runs a short Metropolis-Hastings face fit on a tiny synthetic model and checks that it moves
 * towards a known pose. A target image and target landmarks are rendered from the true parameters.
 * The chain scores states by a landmark likelihood times an image likelihood with a histogram
 * background. It proposes yaw changes, yaw changes centred on a landmark, and image-plane
 * translations. The best of the 400 visited states must lie near the true yaw and translation.
 */
package faces.sampling.face

import java.io.{ByteArrayOutputStream, PrintStream}

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.color.RGBA
import faces.image.PixelImageDomain
import faces.momo.{MoMo, PCAModel}
import faces.parameters.{MoMoInstance, RenderParameter}
import faces.sampling.face.evaluators.PixelEvaluators.IsotropicGaussianPixelEvaluator
import faces.sampling.face.evaluators.PointEvaluators.IsotropicGaussianPointEvaluator
import faces.sampling.face.evaluators._
import faces.sampling.face.loggers.PrintLogger
import faces.sampling.face.proposals.ImageCenteredProposal.implicits._
import faces.sampling.face.proposals.ParameterProposals.implicits._
import faces.sampling.face.proposals.{GaussianRotationProposal, GaussianTranslationProposal}
import org.junit.Assert._
import org.junit.Test
import scalismo.common.PointId
import scalismo.geometry.{Point, Vector, Vector3D, _2D}
import scalismo.mesh.{TriangleCell, TriangleList, TriangleMesh3D}
import scalismo.sampling.algorithms.MetropolisHastings
import scalismo.sampling.evaluators.ProductEvaluator.implicits._
import scalismo.sampling.proposals.MixtureProposal
import scalismo.sampling.proposals.MixtureProposal.implicits._

import scala.util.Random

class FitTest {
  /** A 3 x 3 vertex patch with a raised centre, coloured by position; landmarks at its corners and centre. */
  private val model = {
    // A row-major 3 x 3 grid, 60 units apart and centred on the origin; only the centre vertex is
    // raised to z = 40, so a yaw change alters the image.
    val points = for (j <- 0 until 3; i <- 0 until 3) yield Point(60.0 * (i - 1), 60.0 * (j - 1), if (i == 1 && j == 1) 40.0 else 0.0)
    // Each grid square with corner k is split into the triangles (k, k+1, k+4) and (k, k+4, k+3).
    val cells = for (j <- 0 until 2; i <- 0 until 2; k = 3 * j + i; t <- Seq((k, k + 1, k + 4), (k, k + 4, k + 3)))
      yield TriangleCell(PointId(t._1), PointId(t._2), PointId(t._3))
    val mesh = TriangleMesh3D(points, TriangleList(cells))
    // A single basis column moves only the first coordinate with unit variance; the fit keeps the
    // coefficients at 0, so the mean is what renders.
    def pca(mean: IndexedSeq[Double]) = PCAModel(DenseVector(mean.toArray), DenseMatrix.tabulate(27, 1)((r, _) => if (r == 0) 1.0 else 0.0), DenseVector(1.0))
    // Colour means: red from the column (0, 0.5, 1), green from the row, blue fixed at 0.5.
    MoMo(mesh, pca(points.flatMap(p => Seq(p.x, p.y, p.z))), pca(points.indices.flatMap(i => Seq(i % 3 / 2.0, i / 3 / 2.0, 0.5))),
      Map("center" -> points(4), "a" -> points(0), "b" -> points(2), "c" -> points(8)))
  }

  @Test def shortFitMovesTowardsTheTargetPose(): Unit = {
    // A fixed seed makes the chain and its tolerances repeatable; the same Random drives the
    // proposals.
    implicit val rnd: Random = new Random(7)
    val init = RenderParameter.defaultSquare.adaptToImageSize(PixelImageDomain(32, 32)).copy(renderObject = MoMoInstance(IndexedSeq(0.0), IndexedSeq(0.0), ""))
    val truth = init.copy(pose = init.pose.copy(yaw = 0.4, translation = Vector(20.0, -15.0, -1000.0)))
    // The target is rendered on an opaque background, while the fitting renderer uses a
    // transparent one, so pixels it leaves uncovered fall to the background histogram.
    val target = MoMoRenderer(model, RGBA(0.2, 0.3, 0.4, 1.0)).renderImage(truth)
    val renderer = MoMoRenderer(model, RGBA.BlackTransparent).cached
    // Landmarks for which renderLandmark gives None are dropped, so only those rendered enter the
    // evaluator.
    val targetLM = Seq("center", "a", "b", "c").flatMap(id => renderer.renderLandmark(id, truth).map(id -> _)).toMap
    val eval = LandmarksRendererEvaluator(targetLM.keySet, renderer, IndependentLandmarksEvaluator(IsotropicGaussianPointEvaluator[_2D](1.0)).toDistributionEvaluator(targetLM)) *
      ImageRendererEvaluator(renderer, IndependentPixelEvaluator(IsotropicGaussianPixelEvaluator(0.05), HistogramRGB.fromImageRGBA(target, 5)).toDistributionEvaluator(target))
    val yaw = GaussianRotationProposal(Vector3D.unitY, 0.05, rnd).toParameterProposal
    // centeredAt returns an Option; .get fails the test if the centred proposal cannot be built.
    val proposal = MixtureProposal(yaw + yaw.centeredAt("center", renderer).get + GaussianTranslationProposal(Vector(3.0, 3.0), rnd).toParameterProposal)
    val log = new ByteArrayOutputStream()
    val best = MetropolisHastings(proposal, eval, PrintLogger(new PrintStream(log), "")).iterator(init).take(400).maxBy(eval.logValue)
    // The 400 states include the initial one, which is not a proposal, so 399 logged steps are
    // expected.
    assertEquals(399, log.toString.linesIterator.size)
    assertEquals(0.4, best.pose.yaw, 0.1)
    // The whole translation vector must lie within 8 units of the truth.
    assertEquals(0.0, (best.pose.translation - truth.pose.translation).norm, 8.0)
  }
}
