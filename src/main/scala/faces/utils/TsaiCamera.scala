/*
 * Builds a perspective camera from TsaiParameters and maps points between world and image
 * coordinates. Construction derives the principal point, a combined rotation matrix, Euler angles
 * read back from it, a translation, and finally a scalismo Camera and view transform. worldToImage
 * chains worldToCamera, cameraToPlane, planeToDistortedPlane and planeToImage, and imageToWorld
 * runs the inverse steps in reverse order. pointShader reuses the forward chain but ends in
 * normalized device coordinates, which windowTransform maps to pixels.
 */
package faces.utils

import scalismo.geometry.{_3D, _2D, Point, Vector, SquareMatrix}
import scalismo.faces.parameters.Camera
import scalismo.faces.render.{InvertibleTransform3D, Rotation3D, PointShader}
import scala.math._
import scalismo.faces.render.RenderTransforms

case class TsaiCamera(tsai: TsaiParameters) {

  val cam = tsai.cameraParameters
  val cal = tsai.calibrationParameters
  val trp = tsai.textureRecallParameters
  val atp = tsai.additionalTransformationParameters

  // "parameters" for PixelShader, which are not part of TsaiParameters
  val dummyFar = 100000.0
  /**
   * Near and far feed only the Camera and the depth mapping in distortedToNDC. With 1 and 100000,
   * a camera z of 50000.5 maps to NDC depth 0.
   */
  val dummyNear = 1.0
  val orthographic = false // Tsai camera should be perspective camera

  // scale factor
  val scaleFactor = cam.sx

  // camera focal length
  val focalLength = cal.f

  // radial distortion coefficient
  val distortion = cal.kappa1

  // evaluates principal point correcting for translation and scale of reference image.
  val principalPoint = (SquareMatrix((cos(trp.angle), -sin(trp.angle)), (sin(trp.angle), cos(trp.angle))) * Vector(cam.Cx, cam.Cy)) * trp.scale + Vector(trp.tx, trp.ty)

  // rotation about z-axis by the reference image angle
  val rotationMatrix = Rotation3D.rotationZ(trp.angle).rotationMatrix

  /**
   * Its matrix holds only the two entries -2·sin(phi) and 2·sin(phi), computed in single
   * precision. At 75 and 77 it is added to a Rotation3D.rotationY matrix of the same angle. For
   * example, phi = π/6 maps (1, 0, 2) to (-2, 0, 1).
   */
  case class fromScalatoCYRotation(phi: Double) extends InvertibleTransform3D {
    /**
     * Negating phi negates sin(phi), so the returned transform's matrix is the negation of this
     * one.
     */
    override def inverted: InvertibleTransform3D = fromScalatoCYRotation(-phi)

    override def apply(x: Point[_3D]): Point[_3D] = {
      Point(-2.0 * x.z * math.sin(phi).toFloat, 0.0, 2 * x.x * math.sin(phi).toFloat)
    }

    override def apply(v: Vector[_3D]): Vector[_3D] = {
      Vector(-2.0 * v.z * math.sin(phi).toFloat, 0.0, 2 * v.x * math.sin(phi).toFloat)
    }

    val rotationMatrix = SquareMatrix((0.0, 0.0, -2 * math.sin(phi).toFloat),
                                      (0.0, 0.0, 0.0),
                                      (2 * math.sin(phi).toFloat, 0.0, 0.0))
  }

  /**
   * Composed as Z · (Y sum) · X with the calibration angles, so the X rotation acts first on a
   * vector.
   */
  val rotationToCamera = Rotation3D.rotationZ(cal.Rz).rotationMatrix * (fromScalatoCYRotation(-cal.Ry).rotationMatrix + Rotation3D.rotationY(-cal.Ry).rotationMatrix) * Rotation3D.rotationX(cal.Rx).rotationMatrix

  /**
   * Uses the opposite signs from rotationToCamera: negated rx and rz, and positive ry.
   */
  val correctionMatrix = Rotation3D.rotationZ(-atp.rz).rotationMatrix * (fromScalatoCYRotation(atp.ry).rotationMatrix + Rotation3D.rotationY(atp.ry).rotationMatrix) * Rotation3D.rotationX(-atp.rx).rotationMatrix

  /**
   * The reference-image Z rotation is leftmost, so it is applied last.
   */
  val full_matrix = rotationMatrix * rotationToCamera * correctionMatrix

  // corrected Euler angles
  val roll = atan2(full_matrix(1, 0), full_matrix(0, 0))
  /**
   * These are the Z·Y·X Euler angles of full_matrix. Because the second atan2 argument is
   * non-negative, yaw lies in [-π/2, π/2]. An identity matrix gives zero for all three angles.
   */
  val yaw = atan2(-full_matrix(2, 0), sqrt(pow(full_matrix(2, 1), 2) + pow(full_matrix(2, 2), 2)))
  val pitch = atan2(full_matrix(2, 1), full_matrix(2, 2))

  // camera position vector
  val translation = rotationMatrix * (rotationToCamera * -1.0 * (correctionMatrix * Vector(atp.tx, atp.ty, atp.tz)) + Vector(cal.Tx, cal.Ty, cal.Tz))

  // correct sensor size
  val sensorSize = Vector(cam.dx, cam.dy) / trp.scale

  val camera = Camera(cal.f, principalPoint.toPoint, sensorSize, dummyNear, dummyFar, orthographic)
  /**
   * Its inverse serves worldToCamera, and the forward transform serves fromCamera.
   */
  val cameraTransform = RenderTransforms.viewTransform(translation, pitch, yaw, roll)

  // world to camera transformation
  def worldToCamera(point: Point[_3D]): Point[_3D] = {
    cameraTransform.inverted.apply(point)
  }

  // camera to plane transformation (perspective projection)
  def cameraToPlane(point: Point[_3D]): Point[_3D] = {
    // This divides by depth, so z must be nonzero. With f = 10, the point (2, 4, 20) becomes (1,
    // 2, 20); z is kept for the depth mapping.
    Point(focalLength * point.x / point.z, focalLength * point.y / point.z, point.z)
  }

  // radial lens distortion, solving the cubic distortion equation
  def planeToDistortedPlane(point: Point[_3D]): Point[_3D] = {

   def to2d(p: Point[_3D]): Point[_2D] = {
      Point(p.x, p.y)
    }

   val point2d = to2d(point)

   // A zero radius returns the point unchanged, which avoids dividing by rru.
   if (point2d.toVector.norm2 > 0) {
    
    val rru = point2d.toVector.norm
    
    // Finds the distorted radius rd from kappa·rd³ + rd = rru, rewritten as rd³ + c·rd + d = 0 and
    // solved with Cardano's method.
    val c = 1.0 / distortion
    val d = -c * rru
    val qq = c / 3.0
    val rr = -d / 2.0
    val dd = pow(qq, 3.0) + Math.pow(rr, 2.0)
    
    val lambda = 
      // A non-negative discriminant gives one real root. With kappa = 1 and rru = 2, ss + t = 1,
      // so lambda = 0.5; check: 1 + 1·1³ = 2.
      if (dd >= 0) {
      val sD = math.sqrt(dd)
      val ss = math.cbrt(rr + sD)
      val t = math.cbrt(rr - sD)
    
      (ss + t) / rru
      } else {
      // The trigonometric form uses the modulus and a third of the angle of rr + i·sD. The
      // resulting root equals -2·ss·cos(t + π/3).
      val sD = math.sqrt(-dd)
      val ss = math.cbrt(math.hypot(rr, sD))
      val t = math.atan2(sD, rr) / 3.0
      val sinT = math.sin(t)
      val cosT = math.cos(t)
      val sqrt3 = math.sqrt(3.0)
      
      (-ss * cosT + sqrt3 * ss * sinT) / rru
    }
    
    // Scales x and y by rd/rru. z is set to zero here and restored from the input on the next
    // line.
    val helper = (Vector(point2d.x, point2d.y, 0) * (lambda)).toPoint
    
    Point(helper.x, helper.y, point.z)
   }
    else point
  }

  // distorted plane to normalized device coordinates
  def distortedToNDC(point: Point[_3D], width: Int, height: Int): Point[_3D] = {
    // Dividing by dx/scale equals dividing by sensorSize. Depth maps linearly, with near going to
    // -1 and far to 1. The y axis is negated.
    Point(((point.x * trp.scale) / (cam.dx * width) * 2.0 + 2.0 * cam.Cx / width - 1.0), -(((point.y * trp.scale) / (cam.dy * height) * 2.0 + 2.0 * cam.Cy / height - 1.0)), (point.z - (camera.far + camera.near) / 2.0) / (camera.far - camera.near) * 2.0)
  }
  
  def planeToImage(point: Point[_3D]): Point[_3D] = {
    // Only x is multiplied by scaleFactor.
    Point((point.x * scaleFactor / sensorSize.x + principalPoint.x), (point.y / sensorSize.y + principalPoint.y), point.z)
  }

  def worldToImage(point: Point[_3D]): Point[_3D] =
    planeToImage(planeToDistortedPlane(cameraToPlane(worldToCamera(point))))

  // inverse of planeToImage
  def fromImageCoordinates(point: Point[_3D]): Point[_2D] = {
    // Reverses planeToImage for x and y and drops z.
    Point((point.x - principalPoint.x) / (scaleFactor) * sensorSize.x, (point.y - principalPoint.y) * sensorSize.y)
  }

  /**
   * Applies the forward formula rru = rd·(1 + kappa·rd²). For example, rd = 1 with kappa = 1 gives
   * 2.
   */
  def fromDistortedPlane(point: Point[_2D]): Point[_2D] = {
    (point.toVector * (1.0 + distortion * point.toVector.norm2)).toPoint
  }

  /**
   * Cameraplane points lie at depth f, so cameraToPlane maps (x, y, f) back to itself.
   */
  def fromUndistortedPlane(point: Point[_2D]): Point[_3D] = {
    Point(point.x, point.y, focalLength)
  }

  def fromCamera(point: Point[_3D]): Point[_3D] = {
    cameraTransform.apply(point)
  }

  /**
   * Depth is lost at fromImageCoordinates, so the result is the point on the viewing ray at camera
   * depth f.
   */
  def imageToWorld(point: Point[_3D]): Point[_3D] =
    fromCamera(fromUndistortedPlane(fromDistortedPlane(fromImageCoordinates(point))))

  def getOrigin = {
    cameraTransform.apply(-translation).toPoint
  }

  /**
   * Follows the same chain as worldToImage but ends in distortedToNDC instead of planeToImage.
   */
  def pointShader(width: Int, height: Int): PointShader = new PointShader {
    override def apply(pt: Point[_3D]): Point[_3D] = {
      distortedToNDC(planeToDistortedPlane(cameraToPlane(worldToCamera(pt))), width, height)
    }

    private def apply(vec: Vector[_3D]): Vector[_3D] = {
      distortedToNDC(planeToDistortedPlane(cameraToPlane(worldToCamera(vec.toPoint))), width, height).toVector
    }
  }

  /**
   * Maps NDC x and y in [-1, 1] to [0, width] and [0, height]. The y axis is flipped, so NDC y = 1
   * goes to 0, and z passes through unchanged.
   */
  def windowTransform(width: Int, height: Int) = new InvertibleTransform3D {
      override def inverted: InvertibleTransform3D = ???
      override def apply(point: Point[_3D]): Point[_3D] = {
        Point((point.x + 1) * width / 2.0, (-point.y + 1) * height / 2.0, point.z)
      }
      override def apply(vector: Vector[_3D]): Vector[_3D] = {
        // Vectors are scaled without the offset that points receive.
        Vector(vector.x * width / 2.0, -vector.y * height / 2.0, vector.z)
      }
    }
}
