package faces.mesh

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.numerics.ArnoldiSymmetricEigenSolver
import faces.numerics.ArnoldiSymmetricEigenSolver.EigenvaluesFirst

object MultiDimensionalScaling {

  def apply(distance: (Int, Int) => Double, problemSize: Int, numberOfDimensionsToKeep: Int): DenseMatrix[Double] = {

    val W = {
      val W = DenseMatrix.zeros[Double](problemSize, problemSize)

      // Squared distances, as classical MDS double-centres them. Only pairs with i > j are evaluated
      // and then mirrored, so the diagonal stays zero and distance runs n(n-1)/2 times.
      for (i <- 0 until problemSize; j <- 0 until i) {
        val d = math.pow(distance(i, j), 2)
        W(i,j) = d
        W(j,i) = d
      }

      W
    }

    // The centering matrix I - 11ᵀ/n double-centres W in the next step.
    val J = DenseMatrix.eye[Double](problemSize) - DenseMatrix.ones[Double](problemSize,problemSize) / problemSize.toDouble

    val B = J * W * J *:* -0.5
    // symmetrise to remove numerical asymmetry
    val C = (0.5 * B + 0.5 *  B.t).toDenseMatrix

    val (eigenvalues, eigenvectors) = ArnoldiSymmetricEigenSolver.symmetricEigs(v => C * v, C.cols, numberOfDimensionsToKeep, EigenvaluesFirst.Largest, tol = 1e-10, maxIter = C.cols * 4)

    // Sorts the eigenvalues in descending order, keeping each original index to reorder the
    // eigenvector columns to match.
    val sortedEigenvalues = eigenvalues.toArray.toIndexedSeq.zipWithIndex.sortBy(l => l._1).reverse
    val D = {
      // abs keeps sqrt real for slightly negative eigenvalues. Each column is scaled by
      // sqrt(eigenvalue), e.g. an eigenvalue of 4 scales its column by 2.
      val D = breeze.linalg.diag(DenseVector( sortedEigenvalues.map(l => math.sqrt(math.abs(l._1))).toArray))
      D.toDenseMatrix
    }

    (eigenvectors(::, sortedEigenvalues.map(l => l._2) ).toDenseMatrix * D)
  }

}
