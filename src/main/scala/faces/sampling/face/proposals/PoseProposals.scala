package faces.sampling.face.proposals

import faces.parameters.Pose
import scalismo.geometry.{Vector, Vector3D, _2D, _3D}
import scalismo.sampling.{ProposalGenerator, TransitionRatio}

import scala.util.Random

/**
 * Rotates the pose by a Gaussian angle (`sdev` in radians) about `axis`, the step taken in the pose's Euler angles:
 * pitch about x, yaw about y, roll about z (so a coordinate axis turns exactly one angle).
 */
case class GaussianRotationProposal(axis: Vector[_3D], sdev: Double, rnd: Random)
  extends ProposalGenerator[Pose] with TransitionRatio[Pose] {
  private val unit = axis.normalize

  override def propose(current: Pose): Pose = {
    val angle = rnd.nextGaussian() * sdev
    current.copy(pitch = current.pitch + angle * unit.x, yaw = current.yaw + angle * unit.y, roll = current.roll + angle * unit.z)
  }

  /** Density of the angle turned about the axis. */
  override def logTransitionProbability(from: Pose, to: Pose): Double = {
    val turn = Vector3D(to.pitch - from.pitch, to.yaw - from.yaw, to.roll - from.roll)
    val angle = turn.dot(unit)
    Gaussian.where(to == from.copy(pitch = to.pitch, yaw = to.yaw, roll = to.roll) && (turn - unit * angle).norm < 1e-12)(
      Gaussian.logDensity(angle, sdev))
  }
}

/** Moves the pose in the image plane (x and y of the translation) by Gaussian steps of `sdev` per axis. */
case class GaussianTranslationProposal(sdev: Vector[_2D], rnd: Random)
  extends ProposalGenerator[Pose] with TransitionRatio[Pose] {
  override def propose(current: Pose): Pose =
    current.copy(translation = current.translation + Vector(rnd.nextGaussian() * sdev.x, rnd.nextGaussian() * sdev.y, 0.0))

  override def logTransitionProbability(from: Pose, to: Pose): Double = {
    val (t, t1) = (from.translation, to.translation)
    Gaussian.where(to == from.copy(translation = Vector(t1.x, t1.y, t.z)))(
      Gaussian.logDensity(t1.x - t.x, sdev.x) + Gaussian.logDensity(t1.y - t.y, sdev.y))
  }
}

/**
 * Changes the distance of the face to the camera (z of the translation): with `symmetric` by a Gaussian step of
 * `sdev`, else by a log-normal factor exp(N(0, sdev²)). With `fixAspect` the pose scaling changes in proportion,
 * so the face keeps its size in the image and only the perspective changes (this coupling adds log(z'/z) to the
 * transition ratio).
 */
case class GaussianDistanceProposal(sdev: Double, symmetric: Boolean, rnd: Random, fixAspect: Boolean = false)
  extends ProposalGenerator[Pose] with TransitionRatio[Pose] {

  private def moved(current: Pose, z: Double) = {
    val t = current.translation
    current.copy(translation = Vector(t.x, t.y, z), scaling = if (fixAspect) current.scaling * z / t.z else current.scaling)
  }

  override def propose(current: Pose): Pose = {
    val z = current.translation.z
    moved(current, if (symmetric) z + rnd.nextGaussian() * sdev else z * Gaussian.logNormalFactor(sdev)(rnd))
  }

  override def logTransitionProbability(from: Pose, to: Pose): Double = {
    val (z, z1) = (from.translation.z, to.translation.z)
    val expected = moved(from, z1)
    Gaussian.where(to.copy(scaling = expected.scaling) == expected && math.abs(to.scaling - expected.scaling) <= 1e-12 * math.abs(to.scaling)) {
      val step = if (symmetric) Gaussian.logDensity(z1 - z, sdev) else Gaussian.logScalingDensity(z, z1, sdev, 1)
      if (fixAspect) step + math.log(math.abs(z)) else step
    }
  }
}

/** Scales the pose by a log-normal factor exp(N(0, sdev²)). */
case class GaussianScalingProposal(sdev: Double, rnd: Random)
  extends ProposalGenerator[Pose] with TransitionRatio[Pose] {
  override def propose(current: Pose): Pose = current.copy(scaling = current.scaling * Gaussian.logNormalFactor(sdev)(rnd))

  override def logTransitionProbability(from: Pose, to: Pose): Double =
    Gaussian.where(to == from.copy(scaling = to.scaling))(Gaussian.logScalingDensity(from.scaling, to.scaling, sdev, 1))
}
