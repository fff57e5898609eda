package faces.warp

import faces.image.PushPullInterpolation
import faces.numerics.{GenericMultigridPoissonSolver, ImageDomainPoissonSolver}
import faces.color.ColorSpaceOperations
import faces.image.PixelImage
import scalismo.geometry.{Dim, Vector, _2D}

/**
  * Extrapolate given partial vector field to fill in the whole domain
  */
trait WarpExtrapolator {
  /**
    * Generate extrapolation to the given partial vector field
    * @param field deformation field defined on a subset of the domain
    * @return deformation field defined on the whole field
    */
  def apply(field: PixelImage[Option[Vector[_2D]]]): PixelImage[Vector[_2D]]
}

/** Leaves undefined values at zero -- does not extrapolate */
case object NoExtrapolation extends WarpExtrapolator {
  override def apply(field: PixelImage[Option[Vector[_2D]]]): PixelImage[Vector[_2D]] = {
    field map {
      case Some(v) => v
      // A zero displacement leaves undefined pixels unmoved.
      case None => Vector(0.0,0.0)
    }
  }
}

/** Extrapolate undefined options with a constant */
case class ConstantWarpExtrapolator(value: Vector[_2D]) extends WarpExtrapolator {
  override def apply(field: PixelImage[Option[Vector[_2D]]]): PixelImage[Vector[_2D]] = {
    field map {
      case Some(v) => v
      case None => value
    }
  }
}

/** Fill undefined values by solving the Poisson equation with gradient = 0 (discrete Laplace) */
case class PoissonExtrapolator(solver: ImageDomainPoissonSolver[Vector[_2D]]) extends WarpExtrapolator {
  override def apply(field: PixelImage[Option[Vector[_2D]]]): PixelImage[Vector[_2D]] = {
    // The mask is true exactly where the field is undefined, so these pixels are the ones handed
    // to the solver as unknowns.
    val mask = field.map{o => o.isEmpty}.buffer
    // initialize with push-pull interpolation as a good guess
    val initial = PushPullExtrpolator(minSize = 4)(field)
    // A zero right-hand side turns the Poisson problem into the Laplace equation named in the
    // class comment.
    val zeroImage = PixelImage(field.width, field.height, (_,_) => Vector(0.0,0.0))
    solver.solvePoisson(initial, mask, zeroImage)
  }
}
object PoissonExtrapolator {
  def apply(): PoissonExtrapolator = {
    implicit val vecSpace = ColorSpaceOperations.vecColorSpaceND(Dim.TwoDSpace)
    new PoissonExtrapolator(GenericMultigridPoissonSolver[Vector[_2D]]())
  }
}

/** repeatedly scale down the image by averaging defined pixels */
case class PushPullExtrpolator(minSize: Int = 1) extends WarpExtrapolator {
  override def apply(field: PixelImage[Option[Vector[_2D]]]): PixelImage[Vector[_2D]] = {
    // Defined pixels get weight 1.0 and undefined ones weight 0.0, so only defined pixels count in
    // the averages.
    val mask = field.map(p => if (p.isDefined) 1.0 else 0.0).buffer
    // The zero here is just a placeholder for undefined pixels, which carry weight 0.0.
    val initial = field.map(o => o.getOrElse(Vector(0.0,0.0))).buffer
    implicit val vecSpace = ColorSpaceOperations.vecColorSpaceND(Dim.TwoDSpace)
    PushPullInterpolation.fill(initial, mask, minSize=minSize).buffer
  }
}
