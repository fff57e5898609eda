package faces.parameters

import faces.color.{RGB, RGBA}
import faces.numerics.SphericalHarmonics
import scalismo.geometry.{Vector, _3D}

/** Light of a scene. */
sealed trait Illumination

/**
 * Environment light as spherical-harmonics coefficients of the incoming radiance, one RGB vector (x=r, y=g, z=b)
 * per basis function of `faces.numerics.SphericalHarmonics`. A Lambertian point with albedo a and normal n
 * reflects `a * sum_i lambertKernel(band(i)) * coefficients(i) * Y_i(n)`.
 */
case class SphericalHarmonicsLight(coefficients: IndexedSeq[Vector[_3D]]) extends Illumination

object SphericalHarmonicsLight {
  /** Lambert (clamped cosine) kernel, one factor per band 0, 1, 2. */
  val lambertKernel: IndexedSeq[Double] = IndexedSeq(math.Pi, 2.0 * math.Pi / 3.0, math.Pi / 4.0)

  /** No light at all. */
  val empty = SphericalHarmonicsLight(IndexedSeq.empty)

  /** Uniform white light under which a surface shows its albedo. */
  val ambientWhite: SphericalHarmonicsLight = fromAmbientDiffuse(RGB.White, RGB.Black, Vector(0.0, 0.0, 1.0))

  /**
   * Light reflecting about `ambient + diffuse * max(0, n . direction)` times the albedo (3 bands),
   * `direction` pointing towards the light.
   */
  def fromAmbientDiffuse(ambient: RGB, diffuse: RGB, direction: Vector[_3D]): SphericalHarmonicsLight = {
    val a0 = 1.0 / (lambertKernel(0) * SphericalHarmonics.shBasisFunction(0, direction))
    SphericalHarmonicsLight(IndexedSeq.tabulate(SphericalHarmonics.coefficientsInBand(3)) { i =>
      val y = SphericalHarmonics.shBasisFunction(i, direction)
      val amb = if (i == 0) a0 else 0.0
      Vector(ambient.r * amb + diffuse.r * y, ambient.g * amb + diffuse.g * y, ambient.b * amb + diffuse.b * y)
    })
  }
}

/**
 * Directional (Phong) light: reflects `albedo * (ambient + diffuse * max(0, n . direction)) + specular * max(0, r . v)^shininess`,
 * `direction` pointing towards the light.
 */
case class DirectionalLight(ambient: RGB, diffuse: RGB, direction: Vector[_3D], specular: RGB, shininess: Double = 20.0) extends Illumination {
  /** Reflected color of a point with `albedo`, unit `normal` and unit direction `toEye`; alpha is the albedo's. */
  def shade(albedo: RGBA, normal: Vector[_3D], toEye: Vector[_3D]): RGBA = {
    val l = direction.normalize
    val cos = normal.dot(l)
    val light = ambient + diffuse * math.max(0.0, cos)
    val spec = if (cos <= 0.0) RGB.Black else specular * math.pow(math.max(0.0, (normal * (2 * cos) - l).dot(toEye)), shininess)
    RGBA(albedo.r * light.r + spec.r, albedo.g * light.g + spec.g, albedo.b * light.b + spec.b, albedo.a)
  }
}

object DirectionalLight {
  /** Switched off. */
  val off = DirectionalLight(RGB.Black, RGB.Black, Vector(0.0, 0.0, 1.0), RGB.Black)
}
