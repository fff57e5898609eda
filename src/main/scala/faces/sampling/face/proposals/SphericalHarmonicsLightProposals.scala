package faces.sampling.face.proposals

import faces.deluminate.SphericalHarmonicsOptimizer
import faces.numerics.SphericalHarmonics
import faces.parameters.{RenderParameter, SphericalHarmonicsLight}
import scalismo.geometry.{Vector, Vector3D, _3D}
import scalismo.mesh.{BarycentricCoordinates, TriangleId, TriangleMesh3D}
import scalismo.sampling.{ProposalGenerator, TransitionRatio}

import scala.util.Random

/** Proposals on spherical-harmonics light: coefficients are RGB triples (as 3D vectors), index i in band ⌊√i⌋. */
object SphericalHarmonicsLightProposals {

  private type Light = SphericalHarmonicsLight

  private def mapCoefficients(light: Light)(f: (Int, Vector[_3D]) => Vector[_3D]): Light =
    light.copy(coefficients = light.coefficients.zipWithIndex.map { case (c, i) => f(i, c) })

  private def components(light: Light): IndexedSeq[Double] = light.coefficients.flatMap(c => IndexedSeq(c.x, c.y, c.z))

  private def gaussianVector(sdev: Double)(rnd: Random) =
    Vector(rnd.nextGaussian() * sdev, rnd.nextGaussian() * sdev, rnd.nextGaussian() * sdev)

  /** Relative Lambert reflectance of band l, 1 for band 0: how strongly the band shows in a diffuse rendering. */
  private def reflectance(l: Int): Double = SphericalHarmonicsLight.lambertKernel(l) / SphericalHarmonicsLight.lambertKernel(0)

  /**
   * Gaussian step of `stdev` on every coefficient component. With `withReflectance` the step is taken on the
   * reflected light, so band l moves by stdev / reflectance(l); with `fixAmbient` the band-0 coefficient stays.
   */
  case class SHLightPerturbationProposal(stdev: Double, withReflectance: Boolean, rnd: Random, fixAmbient: Boolean = false)
    extends ProposalGenerator[Light] with TransitionRatio[Light] {
    private def sdev(i: Int) = if (withReflectance) stdev / reflectance(SphericalHarmonics.band(i)) else stdev

    private def moved(i: Int) = !(fixAmbient && i == 0)

    override def propose(current: Light): Light = mapCoefficients(current)((i, c) => if (moved(i)) c + gaussianVector(sdev(i))(rnd) else c)

    override def logTransitionProbability(from: Light, to: Light): Double =
      Gaussian.where(from.coefficients.size == to.coefficients.size && (!fixAmbient || to.coefficients.headOption == from.coefficients.headOption)) {
        from.coefficients.indices.filter(moved).map { i =>
          val d = to.coefficients(i) - from.coefficients(i)
          Gaussian.logDensity(d.x, sdev(i)) + Gaussian.logDensity(d.y, sdev(i)) + Gaussian.logDensity(d.z, sdev(i))
        }.sum
      }
  }

  /** Scales the whole light by a log-normal factor exp(N(0, stddev²)): brighter or darker, same colour and direction. */
  case class SHLightIntensityProposal(stddev: Double, rnd: Random) extends ProposalGenerator[Light] with TransitionRatio[Light] {
    override def propose(current: Light): Light = {
      val f = Gaussian.logNormalFactor(stddev)(rnd)
      mapCoefficients(current)((_, c) => c * f)
    }

    override def logTransitionProbability(from: Light, to: Light): Double = Gaussian.logRayDensity(components(from), components(to), stddev)
  }

  /** Scales each colour channel of the light by its own log-normal factor exp(N(0, stdev²)): the light's colour changes. */
  case class SHLightColorProposal(stdev: Double, rnd: Random) extends ProposalGenerator[Light] with TransitionRatio[Light] {
    override def propose(current: Light): Light = {
      val f = Vector3D(Gaussian.logNormalFactor(stdev)(rnd), Gaussian.logNormalFactor(stdev)(rnd), Gaussian.logNormalFactor(stdev)(rnd))
      mapCoefficients(current)((_, c) => Vector(c.x * f.x, c.y * f.y, c.z * f.z))
    }

    override def logTransitionProbability(from: Light, to: Light): Double =
      (0 until 3).map(k => Gaussian.logRayDensity(from.coefficients.map(_(k)), to.coefficients.map(_(k)), stdev)).sum
  }

  /** Scales each band by its own log-normal factor exp(N(0, stddev²)): energy moves between the bands. */
  case class SHLightBandEnergyMixer(stddev: Double, rnd: Random) extends ProposalGenerator[Light] with TransitionRatio[Light] {
    private def bands(light: Light) = light.coefficients.indices.groupBy(SphericalHarmonics.band)

    override def propose(current: Light): Light = {
      val f = bands(current).keys.map(l => l -> Gaussian.logNormalFactor(stddev)(rnd)).toMap
      mapCoefficients(current)((i, c) => c * f(SphericalHarmonics.band(i)))
    }

    override def logTransitionProbability(from: Light, to: Light): Double = bands(from).values.map { ids =>
      Gaussian.logRayDensity(ids.flatMap(i => from.coefficients(i).toArray), ids.flatMap(i => to.coefficients(i).toArray), stddev)
    }.sum
  }

  /**
   * Gaussian step of `stddev` on the directional bands (all but band 0), the same in all colour channels: the
   * light's distribution over directions changes, not its colour.
   */
  case class SHLightSpatialPerturbation(stddev: Double, rnd: Random) extends ProposalGenerator[Light] with TransitionRatio[Light] {
    override def propose(current: Light): Light = mapCoefficients(current) { (i, c) =>
      if (i == 0) c else { val d = rnd.nextGaussian() * stddev; c + Vector(d, d, d) }
    }

    override def logTransitionProbability(from: Light, to: Light): Double = {
      val d = to.coefficients.zip(from.coefficients).map { case (a, b) => a - b }
      Gaussian.where(to.coefficients.size == from.coefficients.size && d.headOption.forall(_.norm == 0) && d.forall(v => math.abs(v.x - v.y) + math.abs(v.y - v.z) < 1e-9))(
        d.drop(1).map(v => Gaussian.logDensity(v.x, stddev)).sum)
    }
  }

  /**
   * Sets the light to the estimate of `optimizer` for the current parameters, from the surface points `sampler`
   * draws on the current model instance. This data-driven jump has no tractable reverse density; it is treated as
   * symmetric (log density 0 for any change of the light alone).
   */
  case class SHLightSolverProposal(optimizer: SphericalHarmonicsOptimizer,
                                   sampler: TriangleMesh3D => IndexedSeq[(TriangleId, BarycentricCoordinates)])
    extends ProposalGenerator[RenderParameter] with TransitionRatio[RenderParameter] {
    override def propose(current: RenderParameter): RenderParameter =
      current.copy(environmentMap = optimizer.optimize(current, sampler))

    override def logTransitionProbability(from: RenderParameter, to: RenderParameter): Double =
      Gaussian.where(to == from.copy(environmentMap = to.environmentMap))(0.0)
  }
}
