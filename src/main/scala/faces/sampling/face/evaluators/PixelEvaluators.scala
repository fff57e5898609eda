package faces.sampling.face.evaluators

import faces.color.RGB

object PixelEvaluators {

  /** Isotropic 3D Gaussian around the reference colour, `sdev` in colour units; normalised over RGB space. */
  case class IsotropicGaussianPixelEvaluator(sdev: Double) extends PairEvaluator[RGB] {
    private val normalizer = -1.5 * math.log(2 * math.Pi) - 3 * math.log(sdev)

    override def logValue(reference: RGB, sample: RGB): Double = {
      val d = reference - sample
      normalizer - (d.r * d.r + d.g * d.g + d.b * d.b) / (2 * sdev * sdev)
    }
  }
}
