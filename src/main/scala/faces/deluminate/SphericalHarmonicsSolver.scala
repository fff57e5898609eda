package faces.deluminate

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.color.RGB
import faces.numerics.SphericalHarmonics
import faces.parameters.SphericalHarmonicsLight
import scalismo.geometry.{Vector, _3D}

/** Estimates a spherical-harmonics environment light from observed surface points */
object SphericalHarmonicsSolver {

  /** a surface point with unit `normal` and `albedo` that was observed with colour `radiance` */
  case class IlluminatedPoint(normal: Vector[_3D], radiance: RGB, albedo: RGB)

  /**
    * Least-squares light that explains the radiances of Lambertian points: for every colour channel,
    * radiance = albedo * sum_i kernel(band(i)) * L_i * Y_i(normal). The kernel is divided out (deconvolved),
    * so the result holds the incoming radiance, one coefficient per basis function of the kernel's bands.
    */
  def solveSHSystemDeconvolve(points: IndexedSeq[IlluminatedPoint], kernel: IndexedSeq[Double]): SphericalHarmonicsLight = {
    val n = SphericalHarmonics.coefficientsInBand(kernel.size)
    val basis = DenseMatrix.tabulate(points.size, n)((p, i) => kernel(SphericalHarmonics.band(i)) * SphericalHarmonics.shBasisFunction(i, points(p).normal))
    def channel(c: RGB => Double): DenseVector[Double] = {
      val design = DenseMatrix.tabulate(points.size, n)((p, i) => c(points(p).albedo) * basis(p, i))
      design \ DenseVector(points.map(p => c(p.radiance)).toArray)
    }
    val (r, g, b) = (channel(_.r), channel(_.g), channel(_.b))
    SphericalHarmonicsLight(IndexedSeq.tabulate(n)(i => Vector(r(i), g(i), b(i))))
  }
}
