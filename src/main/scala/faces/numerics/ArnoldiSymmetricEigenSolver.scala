package faces.numerics

import breeze.linalg.{DenseMatrix, DenseVector}
import com.github.fommil.netlib.ARPACK
import org.netlib.util.{doubleW, intW}

/** a few eigenpairs of a large symmetric operator by the implicitly restarted Lanczos (Arnoldi) method of ARPACK */
object ArnoldiSymmetricEigenSolver {

  /** which end of the spectrum to compute */
  sealed abstract class EigenvaluesFirst(val arpackName: String)

  object EigenvaluesFirst {
    /** algebraically largest eigenvalues */
    case object Largest extends EigenvaluesFirst("LA")
  }

  /**
    * @param mul the symmetric operator v => A v
    * @param n dimension of A
    * @param k number of eigenpairs, 0 < k < n
    * @return eigenvalues (ascending) and the corresponding eigenvectors as columns
    */
  def symmetricEigs(mul: DenseVector[Double] => DenseVector[Double], n: Int, k: Int, which: EigenvaluesFirst, tol: Double, maxIter: Int): (DenseVector[Double], DenseMatrix[Double]) = {
    require(k > 0 && k < n, s"need 0 < k < n, got k=$k, n=$n")
    val arpack = ARPACK.getInstance()
    val ncv = math.min(math.max(2 * k + 1, 20), n)
    val ido = new intW(0)
    val info = new intW(0)
    val tolerance = new doubleW(tol)
    val resid = new Array[Double](n)
    val v = new Array[Double](n * ncv)
    val workd = new Array[Double](3 * n)
    val workl = new Array[Double](ncv * (ncv + 8))
    val iparam = new Array[Int](11)
    iparam(0) = 1 // exact shifts
    iparam(2) = maxIter
    iparam(6) = 1 // regular mode: A x = lambda x
    val ipntr = new Array[Int](11)
    def step() = arpack.dsaupd(ido, "I", n, which.arpackName, k, tolerance, resid, ncv, v, n, iparam, ipntr, workd, workl, workl.length, info)
    step()
    while (ido.`val` == -1 || ido.`val` == 1) { // reverse communication: workd(ipntr(1)) = A workd(ipntr(0))
      val x = DenseVector(java.util.Arrays.copyOfRange(workd, ipntr(0) - 1, ipntr(0) - 1 + n))
      System.arraycopy(mul(x).toArray, 0, workd, ipntr(1) - 1, n)
      step()
    }
    if (info.`val` != 0) throw new IllegalStateException(s"ARPACK dsaupd failed with info=${info.`val`}")
    val values = new Array[Double](k)
    val vectors = new Array[Double](n * k)
    arpack.dseupd(true, "A", new Array[Boolean](ncv), values, vectors, n, 0.0, "I", n, which.arpackName, new intW(k), tol,
      resid, ncv, v, n, iparam, ipntr, workd, workl, workl.length, info)
    if (info.`val` != 0) throw new IllegalStateException(s"ARPACK dseupd failed with info=${info.`val`}")
    val converged = iparam(4)
    (DenseVector(values.take(converged)), new DenseMatrix(n, converged, vectors.take(n * converged)))
  }
}
