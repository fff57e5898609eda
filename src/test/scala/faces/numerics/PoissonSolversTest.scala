/*
 * Checks each Poisson solver against a known analytic solution. Known pixels hold exact values,
 * unknown pixels start at zero, and the right-hand side is the constant discrete Laplacian. Two
 * solvers then run on RGB images derived linearly from the scalar ones. Multidimensional scaling
 * is checked to preserve pairwise distances.
 */
package faces.numerics

import faces.color.RGB
import faces.common.Vectorizer
import faces.image.PixelImage
import faces.mesh.MultiDimensionalScaling
import org.junit.Assert._
import org.junit.Test

class PoissonSolversTest {
  /**
   * Treats a Double as a one-component vector, so the generic solvers can work on scalar images.
   */
  implicit val doubleVectorizer: Vectorizer[Double] = new Vectorizer[Double] {
    override val size: Int = 1
    override def component(color: Double)(index: Int): Double = color
    override def fromComponents(comp: Int => Double): Double = comp(0)
    override def fromArray(arr: Array[Double]): Double = arr(0)
  }

  // u = x^2 + y^2/2 has the 4-neighbour Laplacian 3; unknowns: an interior box with one fixed pixel inside
  val (w, h) = (20, 16)
  val solution = PixelImage(w, h, (x: Int, y: Int) => x * x + 0.5 * y * y)
  /**
   * The unknowns keep a two-pixel border left and right and a one-pixel border top and bottom, so
   * every 4-neighbour of an unknown is inside the image. The excluded pixel (7, 5) adds a fixed
   * value inside the region.
   */
  val mask = PixelImage(w, h, (x: Int, y: Int) => x > 1 && x < w - 2 && y > 0 && y < h - 1 && !(x == 7 && y == 5))
  /**
   * Only the masked pixels start wrong, so any remaining error comes from the solver.
   */
  val initial = PixelImage(w, h, (x: Int, y: Int) => if (mask(x, y)) 0.0 else solution(x, y))
  val rhs = PixelImage(w, h, (_: Int, _: Int) => 3.0)

  /**
   * Largest absolute pixel difference; it assumes equal image sizes, since zip stops at the
   * shorter one.
   */
  def maxError(a: PixelImage[Double], b: PixelImage[Double]): Double = a.values.zip(b.values).map(p => math.abs(p._1 - p._2)).max

  @Test def solversReachTheKnownSolution(): Unit = {
    val solvers = Seq(new DoubleMultigridPoissonSolver(), GenericMultigridPoissonSolver[Double](), new BreezeCGPoissonSolver[Double](),
      new ConjugateGradientPoissonSolver[Double](), new PreconditionedConjugateGradientPoissonSolver[Double](),
      new SparseCholeskyPoissonSolver[Double](NoPermutation), new SparseCholeskyPoissonSolver[Double](ReverseCuthillMcKee),
      new DenseLinearSystemPoissonSolver[Double]())
    for (s <- solvers) assertEquals(s.getClass.getSimpleName, 0.0, maxError(s(initial, mask, rhs), solution), 1e-6)
    val boxed = new PreconditionedConjugateGradientPoissonSolver[Double]().solvePoissonInBoundingBox(initial, mask, rhs)
    assertEquals(0.0, maxError(boxed, solution), 1e-6)

    // RGB through the Vectorizer instance and the generic multigrid: each channel is solved on its own
    def rgb(img: PixelImage[Double]) = img.map(v => RGB(v, -v, 2 * v))
    for (s <- Seq(new SparseCholeskyPoissonSolver[RGB](ReverseCuthillMcKee), GenericMultigridPoissonSolver[RGB]())) {
      val x = s.solvePoisson(rgb(initial), mask, rgb(rhs))
      // Both errors are non-negative, so a zero sum requires the halved blue and the negated green
      // to both match.
      assertEquals(0.0, maxError(x.map(_.b / 2), solution) + maxError(x.map(-_.g), solution), 1e-6)
    }
  }

  @Test def multiDimensionalScalingKeepsDistancesThroughTheEigenSolver(): Unit = {
    val rnd = new scala.util.Random(3)
    // MDS into 3 dimensions can match the distances of 3D points only up to a rigid motion, so
    // distances are compared rather than coordinates.
    val points = IndexedSeq.fill(12)(IndexedSeq.fill(3)(rnd.nextGaussian()))
    def dist(a: IndexedSeq[Double], b: IndexedSeq[Double]) = math.sqrt(a.zip(b).map(p => math.pow(p._1 - p._2, 2)).sum)
    val embedding = MultiDimensionalScaling((i, j) => dist(points(i), points(j)), points.size, 3)
    def row(i: Int) = IndexedSeq.tabulate(3)(embedding(i, _))
    for (i <- points.indices; j <- 0 until i) assertEquals(dist(points(i), points(j)), dist(row(i), row(j)), 1e-6)
  }
}
