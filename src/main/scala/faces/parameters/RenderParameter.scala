package faces.parameters

import faces.color.{RGB, RGBA}
import faces.image.PixelImageDomain
import faces.render.PixelShaders.SphericalHarmonicsLambertShader
import faces.render._
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId, TriangleMesh3D}

/**
 * Everything that renders a scene: the object's pose, the camera, the light (a spherical-harmonics environment
 * map plus a directional light, summed), the render object (model coefficients), the image size and the
 * camera's color transform.
 *
 * Coordinates: model -> world by the pose, world -> camera by the camera's view transform, camera -> normalized
 * device coordinates by the frustum projection, those to window pixels (x right, y up) by the window transform, and
 * those to image pixels (x right, y down) by flipping y.
 */
case class RenderParameter(pose: Pose,
                           camera: Camera,
                           environmentMap: SphericalHarmonicsLight,
                           directionalLight: DirectionalLight,
                           renderObject: RenderObject,
                           image: PixelImageDomain,
                           colorTransform: ColorTransformWithColorContrast) {

  /** The light in use: the directional light if one is on, otherwise the environment map. */
  def illumination: Illumination = if (directionalLight != DirectionalLight.off) directionalLight else environmentMap

  /** Lit by the directional light alone. */
  def withLight(light: DirectionalLight): RenderParameter = copy(directionalLight = light, environmentMap = SphericalHarmonicsLight.empty)

  /** Lit by the environment map alone. */
  def withEnvironmentMap(light: SphericalHarmonicsLight): RenderParameter = copy(environmentMap = light, directionalLight = DirectionalLight.off)

  /** Renders the plain albedo: uniform white light and a neutral color transform. */
  def noLightAndColor: RenderParameter = withEnvironmentMap(SphericalHarmonicsLight.ambientWhite).copy(colorTransform = RenderParameter.neutralColor)

  /** The same view for another image size: the sensor keeps its height and takes the image's aspect ratio. */
  def adaptToImageSize(domain: PixelImageDomain): RenderParameter = copy(image = domain,
    camera = camera.copy(sensorSize = Vector(camera.sensorSize.y * domain.width / domain.height, camera.sensorSize.y)))

  /** Model to camera coordinates. */
  lazy val modelViewTransform: AffineTransform3D = camera.viewTransform compose pose.modelTransform

  /** The camera's viewing volume (its window shifted so that the optical axis meets the image at the principal point). */
  lazy val frustum: Frustum = Frustum.fromFocalWithSensor(camera.focalLength, camera.sensorSize, camera.near, camera.far)
    .withCenter(Point(-camera.principalPoint.x, -camera.principalPoint.y))

  /** Camera to normalized device coordinates, perspective or orthographic. */
  lazy val projection: FrustumProjection =
    if (!camera.orthographic) new FrustumPinholeProjection(frustum)
    else new FrustumOrthographicProjection(frustum.closestOrthographic(-modelViewTransform(Point(0.0, 0.0, 0.0)).z))

  /** Model points to normalized device coordinates. */
  def pointShader: PointShader = projection.pointShader(modelViewTransform)

  /** Normalized device coordinates to window pixels (y up; image row = height - 1 - y). */
  def screenTransform: WindowTransform = WindowTransform(image.width, image.height)

  /** Camera coordinates to image coordinates (pixel x, y and depth) and back; without pose and view. */
  lazy val projectionTransform: ProjectionTransform = ProjectionTransform(projection, screenTransform)

  /** Model points to image coordinates: pixel x, y and the depth (distance along the view axis). */
  lazy val renderTransform: Point[_3D] => Point[_3D] = p => projectionTransform(modelViewTransform(p))

  /** Shaders that render a mesh with these parameters: colors lit by the lights, then color transformed. */
  def shader(mesh: TriangleMesh3D, color: MeshSurfaceProperty[RGBA], normals: MeshSurfaceProperty[_ <: Vector[_3D]]): ParametricShader = {
    val model = pose.modelTransform
    val (eye, env, dir, ct) = (camera.eyePosition, environmentMap.coefficients, directionalLight, colorTransform)
    val (dirOn, envOn) = (dir != DirectionalLight.off, env.nonEmpty)
    val pixelShader = new PixelShader[RGBA] {
      override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {
        val albedo = color(triangleId, worldBCC)
        val n = model(normals(triangleId, worldBCC))
        val normal = if (n.norm > 0) n.normalize else n
        val sh = if (envOn) SphericalHarmonicsLambertShader.shade(albedo, normal, env) else RGBA.BlackTransparent
        val d = if (!dirOn) RGBA.BlackTransparent else {
          val toEye = eye - model(mesh.position(triangleId, worldBCC))
          dir.shade(albedo, normal, if (toEye.norm > 0) toEye.normalize else toEye)
        }
        val c = ct(RGB(sh.r + d.r, sh.g + d.g, sh.b + d.b))
        RGBA(c.r, c.g, c.b, albedo.a)
      }
    }
    ParametricShader(model, pointShader, screenTransform, pixelShader)
  }

  /** An empty depth buffer of the image size. */
  def zbuffer(background: RGBA): ZBuffer[RGBA] = ZBuffer(image.width, image.height, background)
}

object RenderParameter {
  private[parameters] val neutralColor = ColorTransformWithColorContrast(RGB.White, 1.0, RGB.Black)

  /** A 640 x 480 image of a MoMoInstance 1 m in front of the default camera, in uniform white light. */
  val default = RenderParameter(
    Pose.away1m,
    Camera.default.copy(sensorSize = Vector(2.0 * 640 / 480, 2.0)),
    SphericalHarmonicsLight.ambientWhite,
    DirectionalLight.off,
    MoMoInstance(IndexedSeq.empty, IndexedSeq.empty, ""),
    PixelImageDomain(640, 480),
    neutralColor)

  /** As [[default]] in a 512 x 512 image. */
  val defaultSquare: RenderParameter = default.copy(camera = Camera.default, image = PixelImageDomain(512, 512))

  /** As [[defaultSquare]] with a MoMoExpressInstance. */
  val defaultExpressionSquare: RenderParameter = defaultSquare.copy(renderObject = MoMoExpressInstance(IndexedSeq.empty, IndexedSeq.empty, IndexedSeq.empty, ""))
}

/**
 * What [[RenderParameter.shader]] gives: the model transform, the point shader (model to normalized device
 * coordinates), the screen transform (to window pixels, y up) and the pixel shader.
 */
case class ParametricShader(modelTransform: AffineTransform3D, pointShader: PointShader, screenTransform: WindowTransform, pixelShader: PixelShader[RGBA])

/** Camera coordinates to image coordinates (pixel x, y and depth, the distance along the view axis) and back. */
case class ProjectionTransform(projection: FrustumProjection, window: WindowTransform) {
  def apply(p: Point[_3D]): Point[_3D] = {
    val s = window(projection(p))
    Point(s.x, window.height - 1 - s.y, -p.z)
  }

  /** The camera point seen at image position (x, y) at depth z. */
  def inverse(p: Point[_3D]): Point[_3D] = {
    val f = projection.frustum
    val n = window.inverted(Point(p.x, window.height - 1 - p.y, 0.0))
    projection.inverse(Point(n.x, n.y, 2 * (p.z - f.near) / (f.far - f.near) - 1))
  }
}
