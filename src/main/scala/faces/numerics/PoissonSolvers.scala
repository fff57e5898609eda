package faces.numerics

import breeze.linalg.{CSCMatrix, DenseMatrix, DenseVector}
import faces.common.Vectorizer
import faces.image.PixelImage

/**
  * Solver of the Poisson equation lap(u) = rhs on the pixels where `mask` is true (4-neighbour Laplace, see
  * [[DiscreteLaplace]]); the other pixels keep the values of `image` and act as fixed boundary. `image` also gives
  * the initial guess of the iterative solvers.
  */
trait ImageDomainPoissonSolver[A] {
  def solvePoisson(image: PixelImage[A], mask: PixelImage[Boolean], rhs: PixelImage[A]): PixelImage[A]

  def apply(image: PixelImage[A], mask: PixelImage[Boolean], rhs: PixelImage[A]): PixelImage[A] = solvePoisson(image, mask, rhs)

  /** solves only within the bounding box of the mask (plus a one-pixel frame of boundary values) */
  def solvePoissonInBoundingBox(image: PixelImage[A], mask: PixelImage[Boolean], rhs: PixelImage[A]): PixelImage[A] = {
    val masked = for (x <- 0 until mask.width; y <- 0 until mask.height if mask(x, y)) yield (x, y)
    if (masked.isEmpty) image
    else {
      val x0 = math.max(masked.map(_._1).min - 1, 0)
      val y0 = math.max(masked.map(_._2).min - 1, 0)
      val w = math.min(masked.map(_._1).max + 2, mask.width) - x0
      val h = math.min(masked.map(_._2).max + 2, mask.height) - y0
      def crop[B](img: PixelImage[B]) = PixelImage(w, h, (x: Int, y: Int) => img(x + x0, y + y0))
      val box = solvePoisson(crop(image), crop(mask), crop(rhs))
      PixelImage(image.width, image.height, (x: Int, y: Int) =>
        if (x >= x0 && x < x0 + w && y >= y0 && y < y0 + h) box(x - x0, y - y0) else image(x, y))
    }
  }
}

/** solver working on the linear system of the unknowns, one vector component at a time */
abstract class ComponentwisePoissonSolver[A](implicit vectorizer: Vectorizer[A]) extends ImageDomainPoissonSolver[A] {

  /** solves A x = b (A of `laplace`) for each right-hand side, starting from the given guesses */
  protected def solveSystem(laplace: DiscreteLaplace, b: IndexedSeq[Array[Double]], initial: IndexedSeq[Array[Double]]): IndexedSeq[Array[Double]]

  override def solvePoisson(image: PixelImage[A], mask: PixelImage[Boolean], rhs: PixelImage[A]): PixelImage[A] = {
    val laplace = new DiscreteLaplace(mask)
    val w = image.width
    val components = 0 until vectorizer.size
    def comp(img: PixelImage[A], c: Int)(p: Int) = vectorizer.component(img(p % w, p / w))(c)
    val b = components.map(c => laplace.rightHandSide(comp(image, c), comp(rhs, c)))
    val initial = components.map(c => laplace.pixels.map(comp(image, c)))
    val x = solveSystem(laplace, b, initial)
    PixelImage(w, image.height, (px: Int, py: Int) => {
      val i = laplace.index(px + py * w)
      if (i < 0) image(px, py) else vectorizer.fromComponents(c => x(c)(i))
    })
  }
}

private[numerics] object ConjugateGradient {
  private def dot(a: Array[Double], b: Array[Double]): Double = { var s = 0.0; var i = 0; while (i < a.length) { s += a(i) * b(i); i += 1 }; s }

  /**
    * Preconditioned CG for A x = b with A symmetric positive definite; x holds the initial guess and receives the
    * solution. `precondition(r, z)` sets z = M^-1 r. Stops when |r| <= tolerance * |b|.
    */
  def solve(multiply: (Array[Double], Array[Double]) => Unit,
            precondition: (Array[Double], Array[Double]) => Unit,
            b: Array[Double], x: Array[Double], tolerance: Double): Array[Double] = {
    val n = b.length
    val r = new Array[Double](n)
    val z = new Array[Double](n)
    val q = new Array[Double](n)
    multiply(x, q)
    for (i <- 0 until n) r(i) = b(i) - q(i)
    val reference = if (dot(b, b) > 0) math.sqrt(dot(b, b)) else math.sqrt(dot(r, r))
    precondition(r, z)
    val p = z.clone()
    var rz = dot(r, z)
    var iteration = 0
    var descending = true
    while (descending && math.sqrt(dot(r, r)) > tolerance * reference && iteration < 2 * n + 10) {
      multiply(p, q)
      val pq = dot(p, q)
      descending = pq > 0 // a singular system can end without descent direction
      if (descending) {
        val alpha = rz / pq
        var i = 0
        while (i < n) { x(i) += alpha * p(i); r(i) -= alpha * q(i); i += 1 }
        precondition(r, z)
        val rzNew = dot(r, z)
        val beta = rzNew / rz
        rz = rzNew
        i = 0
        while (i < n) { p(i) = z(i) + beta * p(i); i += 1 }
      }
      iteration += 1
    }
    x
  }
}

/** matrix-free conjugate gradients on the pixel grid */
class ConjugateGradientPoissonSolver[A](tolerance: Double = 1e-12)(implicit vectorizer: Vectorizer[A]) extends ComponentwisePoissonSolver[A] {
  override protected def solveSystem(laplace: DiscreteLaplace, b: IndexedSeq[Array[Double]], initial: IndexedSeq[Array[Double]]): IndexedSeq[Array[Double]] =
    b.zip(initial).map { case (bc, x) => ConjugateGradient.solve(laplace.multiply, (r, z) => System.arraycopy(r, 0, z, 0, r.length), bc, x, tolerance) }
}

/** conjugate gradients preconditioned with the incomplete Cholesky factorisation IC(0) of the system matrix */
class PreconditionedConjugateGradientPoissonSolver[A](tolerance: Double = 1e-12)(implicit vectorizer: Vectorizer[A]) extends ComponentwisePoissonSolver[A] {
  override protected def solveSystem(laplace: DiscreteLaplace, b: IndexedSeq[Array[Double]], initial: IndexedSeq[Array[Double]]): IndexedSeq[Array[Double]] = {
    val n = laplace.size
    val nb = laplace.neighbours
    // M = (D + L) D^-1 (D + L^T), L the strict lower part of A (entries -1), D chosen such that diag(M) = diag(A)
    val dInverse = new Array[Double](n)
    for (i <- 0 until n) dInverse(i) = 1.0 / (laplace.diagonal(i) - (4 * i until 4 * i + 4).map(nb).filter(j => j >= 0 && j < i).map(dInverse).sum)
    def precondition(r: Array[Double], z: Array[Double]): Unit = {
      var i = 0
      while (i < n) {
        var s = r(i); var k = 4 * i
        while (k < 4 * i + 4) { val j = nb(k); if (j >= 0 && j < i) s += z(j); k += 1 }
        z(i) = s * dInverse(i); i += 1
      }
      i = n - 1
      while (i >= 0) {
        var s = 0.0; var k = 4 * i
        while (k < 4 * i + 4) { val j = nb(k); if (j > i) s += z(j); k += 1 }
        z(i) += s * dInverse(i); i -= 1
      }
    }
    b.zip(initial).map { case (bc, x) => ConjugateGradient.solve(laplace.multiply, precondition, bc, x, tolerance) }
  }
}

/** breeze's conjugate gradients on the sparse system matrix */
class BreezeCGPoissonSolver[A](tolerance: Double = 1e-12)(implicit vectorizer: Vectorizer[A]) extends ComponentwisePoissonSolver[A] {
  override protected def solveSystem(laplace: DiscreteLaplace, b: IndexedSeq[Array[Double]], initial: IndexedSeq[Array[Double]]): IndexedSeq[Array[Double]] = {
    val matrix = laplace.matrix
    b.zip(initial).map { case (bc, x) =>
      val bv = DenseVector(bc)
      val cg = new breeze.optimize.linear.ConjugateGradient[DenseVector[Double], CSCMatrix[Double]](
        maxIterations = 2 * bc.length + 10, tolerance = tolerance * breeze.linalg.norm(bv))
      cg.minimize(bv, matrix, DenseVector(x)).toArray
    }
  }
}

/**
  * Direct solver: Cholesky factorisation of the sparse system in envelope (profile) storage, after reordering the
  * unknowns with `permutation` to keep the envelope small.
  */
class SparseCholeskyPoissonSolver[A](permutation: Permutation)(implicit vectorizer: Vectorizer[A]) extends ComponentwisePoissonSolver[A] {
  override protected def solveSystem(laplace: DiscreteLaplace, b: IndexedSeq[Array[Double]], initial: IndexedSeq[Array[Double]]): IndexedSeq[Array[Double]] = {
    val n = laplace.size
    val order = permutation(laplace) // position -> unknown
    val position = new Array[Int](n)
    for (i <- 0 until n) position(order(i)) = i
    def neighbourPositions(i: Int) = (4 * order(i) until 4 * order(i) + 4).map(laplace.neighbours).filter(_ >= 0).map(position)
    // row i of L is stored from column first(i) to i
    val first = Array.tabulate(n)(i => (neighbourPositions(i) :+ i).min)
    val rows = Array.tabulate(n)(i => new Array[Double](i - first(i) + 1))
    for (i <- 0 until n) {
      val row = rows(i)
      val fi = first(i)
      row(i - fi) = laplace.diagonal(order(i))
      for (j <- neighbourPositions(i) if j < i) row(j - fi) = -1.0
      var j = fi
      while (j < i) {
        val rj = rows(j)
        val fj = first(j)
        var s = row(j - fi)
        var k = math.max(fi, fj)
        while (k < j) { s -= row(k - fi) * rj(k - fj); k += 1 }
        row(j - fi) = s / rj(j - fj)
        j += 1
      }
      var s = row(i - fi)
      var k = fi
      while (k < i) { s -= row(k - fi) * row(k - fi); k += 1 }
      row(i - fi) = math.sqrt(s)
    }
    b.map { bc =>
      val y = Array.tabulate(n)(i => bc(order(i)))
      for (i <- 0 until n) { // L y' = y
        val row = rows(i)
        var s = y(i)
        var k = first(i)
        while (k < i) { s -= row(k - first(i)) * y(k); k += 1 }
        y(i) = s / row(i - first(i))
      }
      for (i <- n - 1 to 0 by -1) { // L^T x = y'
        val row = rows(i)
        y(i) /= row(i - first(i))
        var k = first(i)
        while (k < i) { y(k) -= row(k - first(i)) * y(i); k += 1 }
      }
      val x = new Array[Double](n)
      for (i <- 0 until n) x(order(i)) = y(i)
      x
    }
  }
}

/** direct solver on the full dense system matrix (small problems only) */
class DenseLinearSystemPoissonSolver[A](implicit vectorizer: Vectorizer[A]) extends ComponentwisePoissonSolver[A] {
  override protected def solveSystem(laplace: DiscreteLaplace, b: IndexedSeq[Array[Double]], initial: IndexedSeq[Array[Double]]): IndexedSeq[Array[Double]] = {
    val n = laplace.size
    if (n == 0) b
    else {
      val matrix = DenseMatrix.zeros[Double](n, n)
      for (i <- 0 until n) {
        matrix(i, i) = laplace.diagonal(i)
        for (k <- 4 * i until 4 * i + 4 if laplace.neighbours(k) >= 0) matrix(i, laplace.neighbours(k)) = -1.0
      }
      val x: DenseMatrix[Double] = matrix \ DenseMatrix.tabulate(n, b.size)((i, c) => b(c)(i))
      b.indices.map(c => x(::, c).toArray)
    }
  }
}
