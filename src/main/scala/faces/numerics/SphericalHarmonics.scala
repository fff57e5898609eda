package faces.numerics

import scalismo.geometry.{Vector, _3D}

/**
  * Real orthonormal spherical-harmonics basis of the bands 0, 1 and 2 (9 functions), in the usual order
  * index = l*l + l + m (Y00; Y1-1 ~ y, Y10 ~ z, Y11 ~ x; Y2-2 ~ xy, Y2-1 ~ yz, Y20 ~ 3z^2-1, Y21 ~ xz, Y22 ~ x^2-y^2).
  *
  * Convention shared by the SH light, its shaders and its solver: the coefficients L_i of a light describe the
  * incoming radiance; a Lambertian point with albedo a and normal n reflects a * sum_i k(band(i)) * L_i * Y_i(n),
  * where k is the Lambert kernel with one factor per band (`SphericalHarmonicsLight.lambertKernel`).
  */
object SphericalHarmonics {

  /** number of basis functions of the bands 0 until `bands`, e.g. 9 for 3 bands */
  def coefficientsInBand(bands: Int): Int = bands * bands

  /** band l of the basis function with the given index */
  def band(index: Int): Int = math.sqrt(index + 0.5).toInt

  private val c0 = 0.5 * math.sqrt(1.0 / math.Pi)
  private val c1 = math.sqrt(3.0 / (4.0 * math.Pi))
  private val c2 = 0.5 * math.sqrt(15.0 / math.Pi)
  private val c20 = 0.25 * math.sqrt(5.0 / math.Pi)
  private val c22 = 0.25 * math.sqrt(15.0 / math.Pi)

  /** value of basis function `index` in the direction v (v is normalized here) */
  def shBasisFunction(index: Int, v: Vector[_3D]): Double = {
    val n = v.norm
    val x = v.x / n
    val y = v.y / n
    val z = v.z / n
    index match {
      case 0 => c0
      case 1 => c1 * y
      case 2 => c1 * z
      case 3 => c1 * x
      case 4 => c2 * x * y
      case 5 => c2 * y * z
      case 6 => c20 * (3 * z * z - 1)
      case 7 => c2 * x * z
      case 8 => c22 * (x * x - y * y)
      case _ => throw new IllegalArgumentException(s"SH basis function $index not available (bands 0 to 2 only)")
    }
  }
}
