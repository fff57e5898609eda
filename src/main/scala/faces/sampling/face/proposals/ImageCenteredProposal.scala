package faces.sampling.face.proposals

import faces.parameters.RenderParameter
import faces.sampling.face.ParametricLandmarksRenderer
import scalismo.geometry.{Point, Vector, _2D}
import scalismo.sampling.{ProposalGenerator, TransitionRatio}

/**
 * Moves of `proposal` made around a landmark: after each move the pose is shifted in x and y so that the landmark
 * `landmarkId` stays where it was in the image (e.g. a rotation about the eye corner instead of the model origin).
 * The density is that of `proposal` at the move before the shift (exact for moves that leave x and y alone, like
 * rotation, distance and scaling; the shift is a function of the move).
 */
class ImageCenteredProposal(proposal: ProposalGenerator[RenderParameter] with TransitionRatio[RenderParameter],
                            landmarkId: String,
                            renderer: ParametricLandmarksRenderer)
  extends ProposalGenerator[RenderParameter] with TransitionRatio[RenderParameter] {

  private def position(p: RenderParameter): Option[Point[_2D]] = renderer.renderLandmark(landmarkId, p).map(_.point)

  private def shifted(p: RenderParameter, dx: Double, dy: Double): RenderParameter =
    p.copy(pose = p.pose.copy(translation = p.pose.translation + Vector(dx, dy, 0.0)))

  /** Newton steps on the translation, with the image Jacobian from unit shifts (exact for a linear projection). */
  private def recentered(p: RenderParameter, target: Point[_2D], steps: Int = 2): RenderParameter =
    (0 until steps).foldLeft(p) { (q, _) =>
      (position(q), position(shifted(q, 1, 0)), position(shifted(q, 0, 1))) match {
        case (Some(at), Some(ax), Some(ay)) =>
          val (jx, jy, r) = (ax - at, ay - at, target - at)
          val det = jx.x * jy.y - jy.x * jx.y
          if (det == 0) q else shifted(q, (r.x * jy.y - jy.x * r.y) / det, (jx.x * r.y - r.x * jx.y) / det)
        case _ => q
      }
    }

  override def propose(current: RenderParameter): RenderParameter = {
    val moved = proposal.propose(current)
    position(current).fold(moved)(recentered(moved, _))
  }

  override def logTransitionProbability(from: RenderParameter, to: RenderParameter): Double = {
    val (t, t1) = (from.pose.translation, to.pose.translation)
    proposal.logTransitionProbability(from, to.copy(pose = to.pose.copy(translation = Vector(t.x, t.y, t1.z))))
  }
}

object ImageCenteredProposal {
  object implicits {
    implicit class CenteredProposal(proposal: ProposalGenerator[RenderParameter] with TransitionRatio[RenderParameter]) {
      /** The proposal centred at the landmark, None if the renderer does not know the landmark. */
      def centeredAt(landmarkId: String, renderer: ParametricLandmarksRenderer): Option[ImageCenteredProposal] =
        if (renderer.hasLandmarkId(landmarkId)) Some(new ImageCenteredProposal(proposal, landmarkId, renderer)) else None
    }
  }
}
