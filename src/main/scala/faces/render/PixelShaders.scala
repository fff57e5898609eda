package faces.render

import faces.color.{RGB, RGBA}
import faces.numerics.SphericalHarmonics
import faces.parameters.SphericalHarmonicsLight
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId}

/** Pixel shaders that colour a mesh from its surface properties. */
object PixelShaders {

  /** The property's value at the rendered surface point. */
  case class PropertyShader[A](property: MeshSurfaceProperty[A]) extends PixelShader[A] {
    override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): A =
      property(triangleId, worldBCC)
  }

  /**
    * Lambertian reflectance under a spherical-harmonics environment light; the coefficients hold one RGB
    * radiance (as x, y, z) per basis function of `faces.numerics.SphericalHarmonics`.
    */
  case class SphericalHarmonicsLambertShader(albedo: MeshSurfaceProperty[RGBA],
                                             coefficients: IndexedSeq[Vector[_3D]],
                                             normals: MeshSurfaceProperty[Vector[_3D]]) extends PixelShader[RGBA] {
    override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA =
      SphericalHarmonicsLambertShader.shade(albedo(triangleId, worldBCC), normals(triangleId, worldBCC), coefficients)
  }

  object SphericalHarmonicsLambertShader {
    /** albedo * sum_i k(band i) * L_i * Y_i(normal), channel by channel; alpha is the albedo's. */
    def shade(albedo: RGBA, normal: Vector[_3D], coefficients: IndexedSeq[Vector[_3D]]): RGBA = {
      var r, g, b = 0.0
      for (i <- coefficients.indices) {
        val w = SphericalHarmonicsLight.lambertKernel(SphericalHarmonics.band(i)) * SphericalHarmonics.shBasisFunction(i, normal)
        val c = coefficients(i)
        r += w * c.x
        g += w * c.y
        b += w * c.z
      }
      RGBA(albedo.r * r, albedo.g * g, albedo.b * b, albedo.a)
    }
  }

  /**
    * Oren-Nayar reflectance (rough diffuse surfaces; roughness is the standard deviation of the facet slopes in
    * radians, 0 gives Lambert) under a directional light from `lightDirection` (pointing towards the light) plus
    * an ambient term, seen from `eyePosition`; positions are in the same (world) space as the light and eye.
    */
  case class OrenNayarShader(albedo: MeshSurfaceProperty[RGBA],
                             roughness: MeshSurfaceProperty[Double],
                             normals: MeshSurfaceProperty[Vector[_3D]],
                             positions: MeshSurfaceProperty[Point[_3D]],
                             ambient: RGB,
                             diffuse: RGB,
                             lightDirection: Vector[_3D],
                             eyePosition: Point[_3D]) extends PixelShader[RGBA] {
    private val l = lightDirection.normalize

    override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {
      val n = normals(triangleId, worldBCC).normalize
      val v = (eyePosition - positions(triangleId, worldBCC)).normalize
      val cosI = n.dot(l)
      val factor = if (cosI <= 0) 0.0 else {
        val s2 = math.pow(roughness(triangleId, worldBCC), 2)
        val a = 1 - 0.5 * s2 / (s2 + 0.33)
        val b = 0.45 * s2 / (s2 + 0.09)
        val cosR = math.max(-1.0, math.min(1.0, n.dot(v)))
        val (thetaI, thetaR) = (math.acos(math.min(1.0, cosI)), math.acos(cosR))
        // cosine of the azimuth difference of light and view, both projected onto the tangent plane
        val (li, vr) = (l - n * cosI, v - n * cosR)
        val cosPhi = if (li.norm > 1e-12 && vr.norm > 1e-12) li.normalize.dot(vr.normalize) else 0.0
        val (alpha, beta) = (math.max(thetaI, thetaR), math.min(thetaI, thetaR))
        cosI * (a + b * math.max(0.0, cosPhi) * math.sin(alpha) * math.tan(beta))
      }
      val c = albedo(triangleId, worldBCC)
      val light = ambient + diffuse * factor
      RGBA(c.r * light.r, c.g * light.g, c.b * light.b, c.a)
    }
  }
}
