package faces.sampling.face.evaluators

import scalismo.geometry.{Dim, Point}

object PointEvaluators {

  /** Isotropic Gaussian around the reference point, normalised in the points' dimension. */
  case class IsotropicGaussianPointEvaluator[D <: Dim](sigma: Double) extends PairEvaluator[Point[D]] {
    override def logValue(reference: Point[D], sample: Point[D]): Double = {
      val d = reference.dimensionality
      -0.5 * d * math.log(2 * math.Pi) - d * math.log(sigma) - (reference - sample).norm2 / (2 * sigma * sigma)
    }
  }
}
