/*
 * Benchmarks several Poisson solvers on synthetic image problems, once for scalar Double images
 * and once for RGB images. setupProblem and setupProblemRGB build a smooth target image, blank out
 * an interior region given by a mask, and pose the equation with the Laplacian of an all-zero
 * donor as right-hand side, so the target itself is the expected answer. solve times one solver
 * and scores the result against that target as a PoissonSolution. main runs each solver over
 * growing sizes up to a per-solver cap, writes every result as a PNG under /tmp, and prints the
 * collected records at the end.
 */
package faces.apps

import java.io.File

import faces.color.RGB
import faces.common.Vectorizer
import faces.image.PixelImageConversion._
import faces.image._
import faces.image.PixelImage.implicits._
import faces.numerics._
import faces.utils.Utilities

import scala.collection.mutable

object PoissonSolverPerformanceTests {

  /**
   * Treats a Double as a one-component vector: component ignores the index, and fromComponents and
   * fromArray read only index 0.
   */
  implicit val doubleVectorizer = new Vectorizer[Double] {
    override val size: Int = 1
    override def component(color: Double)(index: Int): Double = color
    override def fromComponents(comp: (Int) => Double): Double = comp(0)
    override def fromArray(arr: Array[Double]): Double = arr(0)
  }

  val maxResidual = 1e-10
  val maxReconstructionError = 1e-10

  def main(args: Array[String]) {
    val p = setupProblem(1000, 1000)
    // A single 1000x1000 run with the preconditioned solver, timed and scored on its own before
    // the full sweep starts.
    val x2 = Utilities.time("PCG1000") {(new PreconditionedConjugateGradientPoissonSolver[Double]).solvePoissonInBoundingBox(p.image, p.mask, p.rhs)}
    println(s"res=${p.residualSolution(x2)}")

    case class SRecord[A](n: Int, name: String, metrics: PoissonSolution[A])

    val solutions = mutable.Set.empty[SRecord[Double]]
    val solutionsRGB = mutable.Set.empty[SRecord[RGB]]

    // Each entry holds a name, a solver and the largest n it is run on; for example, n=200 runs
    // every solver except "dc", and n=1000 also skips both "sc" entries.
    val solversDouble = IndexedSeq(
      ("mg", new DoubleMultigridPoissonSolver(MultigridParameters.default.copy(maxCycles = 10, minSize = 10)), 10000), // also double optimized
      ("bcg", new BreezeCGPoissonSolver[Double](), 10000),
      ("pcg", new PreconditionedConjugateGradientPoissonSolver[Double](), 10000),
      ("cg", new ConjugateGradientPoissonSolver[Double](), 10000),
      ("sc", new SparseCholeskyPoissonSolver[Double](NoPermutation), 750),
      ("sc-rmc", new SparseCholeskyPoissonSolver[Double](ReverseCuthillMcKee), 750),
      ("dc", new DenseLinearSystemPoissonSolver[Double](), 100)
    )

    val solversRGB = IndexedSeq(
      ("mg", new GenericMultigridPoissonSolver[RGB](MultigridParameters.default.copy(maxCycles = 10, minSize = 10)), 10000),
      ("bcg", new BreezeCGPoissonSolver[RGB](), 10000),
      ("pcg", new PreconditionedConjugateGradientPoissonSolver[RGB](), 10000),
      ("cg", new ConjugateGradientPoissonSolver[RGB](), 10000),
      ("sc", new SparseCholeskyPoissonSolver[RGB](NoPermutation), 750),
      ("sc-rmc", new SparseCholeskyPoissonSolver[RGB](ReverseCuthillMcKee), 750),
      ("dc", new DenseLinearSystemPoissonSolver[RGB](), 100)
    )

    def solveSystem(n: Int): Unit = {
      val problem = setupProblem(n, n)
      println(s"\\n\\n${n}x$n (Neff=${problem.systemSize}) Double")

      solversDouble.foreach { case (name, solver, maxSize) =>
        if (n <= maxSize) {
          val solution = solve(solver, problem)
          println(s"Double $n $name $solution")
          // Calling get makes a failed write throw, which ends the whole sweep.
          PixelImageIO.write(solution.solution, new File(f"/tmp/poisson-double-$n%04d-$name.png")).get
          // Records are compared by all fields, so the two runs at n=100 both stay in the set only
          // if something such as the runtime differs.
          solutions.add(SRecord(n, name, solution))
        }
      }

    }

    def solveSystemRGB(n: Int): Unit = {
      val problem = setupProblemRGB(n, n)
      println(s"\\n\\n${n}x$n (Neff=${problem.systemSize}) RGB")

      solversRGB.foreach { case (name, solver, maxSize) =>
        if (n <= maxSize) {
          val solution = solve(solver, problem)
          println(s"RGB $n $name $solution")
          PixelImageIO.write(solution.solution, new File(f"/tmp/poisson-rgb-$n%04d-$name.png")).get
          solutionsRGB.add(SRecord(n, name, solution))
        }
      }

    }

    Utilities.time("total test time") {
      // Both the Double and the RGB problem are run for each size, and 100 is listed twice.
      IndexedSeq(100, 100, 200, 500, 750, 1000).foreach(n => { solveSystem(n); solveSystemRGB(n) })
    }

    println(solutions)
    println(solutionsRGB)
  }

  case class PoissonProblem[A](image: PixelImage[A], mask: PixelImage[Boolean], rhs: PixelImage[A], residualSolution: PixelImage[A] => Double) {
    val width = image.width
    val height = image.height
    /**
     * For 100x100 the mask keeps 94 columns minus the 5 centre columns, over 96 rows, so 89 * 96 =
     * 8544 variables.
     */
    val systemSize = mask.values.count(m => m) // number of variables in the system == number of masked pixels
  }

  def setupProblem(w: Int, h: Int): PoissonProblem[Double] = {
    // Ramp in y from 0 up to (h-1)/h, constant along x.
    val target = PixelImage(w, h, (x: Int, y: Int) => y / h.toDouble)
    val donor = PixelImage(w, h, (x: Int, y: Int) => 0.0)

    // x and y offset of the source inside the target
    val boxX = 3
    val boxY = 2
    // Leaves a 3-pixel border left and right and a 2-pixel border top and bottom unmasked, plus
    // the 5 centre columns w/2-2 to w/2+2, so that strip splits the region in two and keeps target
    // values.
    val mask = PixelImage(target.domain, (x: Int, y: Int) => x >= boxX && x < target.width - boxX && y >= boxY && y < target.height - boxY && (x < w / 2 - 2 || x > w / 2 + 2)).withAccessMode(AccessMode.Repeat())

    val initialWithBoundary = PixelImage(target.domain, (x: Int, y: Int) => {
      // Unmasked pixels carry the target and act as fixed boundary values; masked pixels start at
      // zero.
      if (mask(x, y)) 0.0 // initial values. dummy data in this case
      else target(x, y)
    }).withAccessMode(AccessMode.Repeat())

    // The donor is all zero, so the right-hand side is zero; a ramp that is linear in y also has
    // zero 4-neighbour Laplacian, which makes the target an exact solution.
    val lapDonor = PixelImageDifferential.laplace4NN(donor)
    val optimalSolution = target

    PoissonProblem(
      image = initialWithBoundary,
      mask = mask,
      rhs = lapDonor,
      residualSolution = (image: PixelImage[Double]) => (target - image).norm
    )
  }

  def setupProblemRGB(w: Int, h: Int): PoissonProblem[RGB] = {
    // Red ramps with y, green is its complement, and blue ramps with x, so each channel is linear
    // and again solves the zero-Laplacian problem.
    val target = PixelImage(w, h, (x: Int, y: Int) => RGB(y / h.toDouble, 1.0f - y / h.toDouble, x / w.toDouble))
    val donor = PixelImage(w, h, (x: Int, y: Int) => RGB(0,0,0))

    // x and y offset of the source inside the target
    val boxX = 3
    val boxY = 2
    val mask = PixelImage(target.domain, (x: Int, y: Int) => x >= boxX && x < target.width - boxX && y >= boxY && y < target.height - boxY && (x < w / 2 - 2 || x > w / 2 + 2)).withAccessMode(AccessMode.Repeat())
    val initialWithBoundary = PixelImage(target.domain, (x: Int, y: Int) => {
      if (mask(x, y)) RGB(0,0,0) // initial values. dummy data in this case
      else target(x, y)
    }).withAccessMode(AccessMode.Repeat())

    val lapDonor = PixelImageDifferential.laplace4NN(donor)

    PoissonProblem(
      image = initialWithBoundary,
      mask = mask,
      rhs = lapDonor,
      residualSolution = (image: PixelImage[RGB]) => (target - image).norm
    )
  }

  def solve[A](solver: ImageDomainPoissonSolver[A], problem: PoissonProblem[A]): PoissonSolution[A] = {
    // The solver is applied to the initial image, the mask and the right-hand side; timed returns
    // the result together with the elapsed time.
    val (solution, time) = Utilities.timed(true) {solver(problem.image, problem.mask, problem.rhs)}

    val recError = (problem.residualSolution(solution))
    // Final error divided by the error of the initial guess; for example, an initial error of 10
    // and a final error of 1e-9 give 1e-10.
    val residualReduction = recError / problem.residualSolution(problem.image)
    PoissonSolution(solution, recError, residualReduction, time)
  }

  case class PoissonSolution[A](solution: PixelImage[A], reconstructionError: Double, residualReduction: Double, runtime: Double) {
    /**
     * Prints reconstruction error and reduction in scientific notation and runtime with two
     * decimals, as shown in main's output lines.
     */
    override def toString = f"$reconstructionError%.3e $residualReduction%.3e $runtime%.2f"
  }

}
