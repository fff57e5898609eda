package faces.numerics

import faces.color.ColorSpaceOperations
import faces.image.PixelImage

import scala.reflect.ClassTag

/**
  * Parameters of the multigrid solvers.
  * @param maxCycles maximal number of V-cycles
  * @param minSize the grid is coarsened while both sides stay at least this long
  * @param smoothingSteps Gauss-Seidel sweeps before and after each coarse-grid correction
  * @param tolerance stops when the residual norm falls below tolerance times the initial residual norm
  */
case class MultigridParameters(maxCycles: Int, minSize: Int, smoothingSteps: Int, tolerance: Double)

object MultigridParameters {
  val default = MultigridParameters(maxCycles = 20, minSize = 8, smoothingSteps = 3, tolerance = 1e-10)
}

/**
  * Geometric multigrid (V-cycles) for the masked Poisson problem of [[ImageDomainPoissonSolver]]: Gauss-Seidel
  * smoothing, residual restricted by 2x2 averaging to a grid whose unknowns are the blocks fully inside the mask,
  * correction prolongated bilinearly. Specialized for Double to work on primitive arrays.
  */
abstract class MultigridPoissonSolver[@specialized(Double) A](params: MultigridParameters)(implicit tag: ClassTag[A])
  extends ImageDomainPoissonSolver[A] {

  protected def add(a: A, b: A): A
  protected def scale(a: A, f: Double): A
  protected def zero: A
  protected def normSq(a: A): Double

  private case class Grid(w: Int, h: Int, mask: Array[Boolean]) {
    val size: Int = w * h
    def neighbours(p: Int): Int = (if (p % w > 0) 1 else 0) + (if (p % w < w - 1) 1 else 0) + (if (p >= w) 1 else 0) + (if (p < size - w) 1 else 0)
    def neighbourSum(u: Array[A], p: Int): A = {
      val x = p % w
      var s = zero
      if (x > 0) s = add(s, u(p - 1))
      if (x < w - 1) s = add(s, u(p + 1))
      if (p >= w) s = add(s, u(p - w))
      if (p < size - w) s = add(s, u(p + w))
      s
    }
    def coarse: Option[Grid] = {
      val (cw, ch) = ((w + 1) / 2, (h + 1) / 2)
      val cmask = Array.tabulate(cw * ch) { q =>
        val (x, y) = (2 * (q % cw), 2 * (q / cw))
        (for (dx <- 0 to 1; dy <- 0 to 1 if x + dx < w && y + dy < h) yield mask(x + dx + (y + dy) * w)).forall(m => m)
      }
      if (cw >= params.minSize && ch >= params.minSize && cmask.exists(m => m)) Some(Grid(cw, ch, cmask)) else None
    }
  }

  private def smooth(g: Grid, u: Array[A], f: Array[A], sweeps: Int): Unit = for (_ <- 0 until sweeps) {
    var p = 0
    while (p < g.size) {
      if (g.mask(p)) u(p) = scale(add(g.neighbourSum(u, p), scale(f(p), -1.0)), 1.0 / g.neighbours(p))
      p += 1
    }
  }

  /** f - lap(u) on the unknowns, zero elsewhere */
  private def residual(g: Grid, u: Array[A], f: Array[A]): Array[A] = Array.tabulate(g.size) { p =>
    if (g.mask(p)) add(f(p), add(scale(g.neighbourSum(u, p), -1.0), scale(u(p), g.neighbours(p)))) else zero
  }

  private def vCycle(grids: List[Grid], u: Array[A], f: Array[A]): Unit = grids match {
    case g :: Nil => smooth(g, u, f, 4 * (g.w + g.h))
    case g :: (c :: rest) =>
      smooth(g, u, f, params.smoothingSteps)
      val r = residual(g, u, f)
      // restriction: 4 * block average (the coarse grid spacing is 2)
      val fc = Array.tabulate(c.size) { q =>
        if (!c.mask(q)) zero
        else {
          val (x, y) = (2 * (q % c.w), 2 * (q / c.w))
          val block = for (dx <- 0 to 1; dy <- 0 to 1 if x + dx < g.w && y + dy < g.h) yield r(x + dx + (y + dy) * g.w)
          scale(block.reduce(add), 4.0 / block.size)
        }
      }
      val ec = Array.fill(c.size)(zero)
      vCycle(c :: rest, ec, fc)
      // bilinear prolongation between cell centres: 3/4 of the own coarse cell, 1/4 of the next one towards the fine cell
      def other(i: Int, n: Int): Int = math.min(math.max(if (i % 2 == 0) i / 2 - 1 else i / 2 + 1, 0), n - 1)
      var p = 0
      while (p < g.size) {
        if (g.mask(p)) {
          val (x, y) = (p % g.w, p / g.w)
          def row(cy: Int): A = add(scale(ec(x / 2 + cy * c.w), 0.75), scale(ec(other(x, c.w) + cy * c.w), 0.25))
          u(p) = add(u(p), add(scale(row(y / 2), 0.75), scale(row(other(y, c.h)), 0.25)))
        }
        p += 1
      }
      smooth(g, u, f, params.smoothingSteps)
    case Nil =>
  }

  override def solvePoisson(image: PixelImage[A], mask: PixelImage[Boolean], rhs: PixelImage[A]): PixelImage[A] = {
    val (w, h) = (image.width, image.height)
    val fine = Grid(w, h, Array.tabulate(w * h)(p => mask(p % w, p / w)))
    val grids = Iterator.iterate(Option(fine))(_.flatMap(_.coarse)).takeWhile(_.isDefined).map(_.get).toList
    val u = Array.tabulate(w * h)(p => image(p % w, p / w))
    val f = Array.tabulate(w * h)(p => rhs(p % w, p / w))
    def residualNorm = math.sqrt(residual(fine, u, f).map(normSq).sum)
    val initialResidual = residualNorm
    var cycle = 0
    while (cycle < params.maxCycles && residualNorm > params.tolerance * initialResidual) {
      vCycle(grids, u, f)
      cycle += 1
    }
    PixelImage(w, h, (x: Int, y: Int) => u(x + y * w))
  }
}

/** multigrid solver on Double images (primitive arrays) */
class DoubleMultigridPoissonSolver(params: MultigridParameters = MultigridParameters.default) extends MultigridPoissonSolver[Double](params) {
  override protected def add(a: Double, b: Double): Double = a + b
  override protected def scale(a: Double, f: Double): Double = a * f
  override protected def zero: Double = 0.0
  override protected def normSq(a: Double): Double = a * a
}

/** multigrid solver for any value type with vector-space operations */
case class GenericMultigridPoissonSolver[A](params: MultigridParameters = MultigridParameters.default)(implicit ops: ColorSpaceOperations[A], tag: ClassTag[A])
  extends MultigridPoissonSolver[A](params) {
  override protected def add(a: A, b: A): A = ops.add(a, b)
  override protected def scale(a: A, f: Double): A = ops.scale(a, f)
  override protected def zero: A = ops.zero
  override protected def normSq(a: A): Double = ops.dot(a, a)
}
