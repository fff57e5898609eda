/*
 * Maps a RenderParameter to one JSON object and back with spray-json, building one format per
 * component and combining them in renderParameterFormat. Vectors and colors are written as plain
 * arrays and read through numbers, which checks the array length. The render object is written as
 * its neutral fields, with an extra expression key for an expression instance. On reading, the
 * neutral part is read first and the expression key then decides which instance results. The
 * version is checked before any other key is read.
 */
package faces.parameters.io

import faces.color.RGB
import faces.image.PixelImageDomain
import faces.parameters._
import faces.render.ColorTransformWithColorContrast
import scalismo.geometry.{Vector, _2D, _3D}
import spray.json._

/**
 * JSON format of the `.rps` render-parameter files (version "V2"): one object with the keys `version`, `pose`,
 * `camera`, `environmentMap`, `directionalLight`, `morphableModel` (the render object: `shape`, `color`,
 * `modelURI`, and `expression` for an expression model instance), `imageSize` and `colorTransform`.
 * Vectors and colors are arrays of numbers, angles in radians.
 */
object RenderParameterJSONFormatV2 extends DefaultJsonProtocol {

  /**
   * Accepts only an array of exactly n elements, so [1, 2] fails for a 3D vector; an element that
   * is not a number also fails in convertTo.
   */
  private def numbers(v: JsValue, n: Int): IndexedSeq[Double] = v match {
    case JsArray(elements) if elements.size == n => elements.map(_.convertTo[Double])
    case other => deserializationError(s"expected $n numbers, got $other")
  }

  implicit val vector3DFormat: JsonFormat[Vector[_3D]] = new JsonFormat[Vector[_3D]] {
    override def write(v: Vector[_3D]): JsValue = IndexedSeq(v(0), v(1), v(2)).toJson
    override def read(json: JsValue): Vector[_3D] = { val c = numbers(json, 3); Vector(c(0), c(1), c(2)) }
  }

  implicit val vector2DFormat: JsonFormat[Vector[_2D]] = new JsonFormat[Vector[_2D]] {
    override def write(v: Vector[_2D]): JsValue = IndexedSeq(v(0), v(1)).toJson
    override def read(json: JsValue): Vector[_2D] = { val c = numbers(json, 2); Vector(c(0), c(1)) }
  }

  implicit val rgbFormat: JsonFormat[RGB] = new JsonFormat[RGB] {
    override def write(c: RGB): JsValue = IndexedSeq(c.r, c.g, c.b).toJson
    override def read(json: JsValue): RGB = { val c = numbers(json, 3); RGB(c(0), c(1), c(2)) }
  }

  /**
   * jsonFormat5 takes the case-class parameter names as keys (scaling, translation, roll, yaw,
   * pitch), so renaming a parameter changes the file format; default parameter values, as in
   * Camera and DirectionalLight, are not filled in, so every key must be present on read.
   */
  implicit val poseFormat: RootJsonFormat[Pose] = jsonFormat5(Pose.apply)
  implicit val cameraFormat: RootJsonFormat[Camera] = jsonFormat10(Camera.apply)
  implicit val sphericalHarmonicsLightFormat: RootJsonFormat[SphericalHarmonicsLight] = jsonFormat1(SphericalHarmonicsLight.apply)
  implicit val directionalLightFormat: RootJsonFormat[DirectionalLight] = jsonFormat5(DirectionalLight.apply)
  /**
   * The keys are named here explicitly, in the order of PixelImageDomain.apply's parameters.
   */
  implicit val imageSizeFormat: RootJsonFormat[PixelImageDomain] = jsonFormat(PixelImageDomain.apply _, "width", "height")
  implicit val colorTransformFormat: RootJsonFormat[ColorTransformWithColorContrast] = jsonFormat3(ColorTransformWithColorContrast.apply)

  implicit val writeMoMoInstance: RootJsonWriter[MoMoInstance] = new RootJsonWriter[MoMoInstance] {
    override def write(m: MoMoInstance): JsValue = JsObject("shape" -> m.shape.toJson, "color" -> m.color.toJson, "modelURI" -> JsString(m.modelURI))
  }

  /** Reads the neutral part of a MoMoInstance or MoMoExpressInstance object. */
  implicit val readMoMoInstance: RootJsonReader[MoMoInstance] = new RootJsonReader[MoMoInstance] {
    // getFields returns only the keys present, so a missing key or a modelURI that is not a string
    // falls to the error case.
    override def read(json: JsValue): MoMoInstance = json.asJsObject.getFields("shape", "color", "modelURI") match {
      case Seq(shape, color, JsString(uri)) => MoMoInstance(shape.convertTo[IndexedSeq[Double]], color.convertTo[IndexedSeq[Double]], uri)
      case _ => deserializationError(s"MoMoInstance expected, got $json")
    }
  }

  implicit val renderObjectFormat: RootJsonFormat[RenderObject] = new RootJsonFormat[RenderObject] {
    override def write(o: RenderObject): JsValue = o match {
      case m: MoMoInstance => m.toJson
      // The expression instance reuses the neutral object and adds one key, so readMoMoInstance
      // can still read its neutral part.
      case e: MoMoExpressInstance => JsObject(e.toMoMoInstancePart.toJson.asJsObject.fields + ("expression" -> e.expression.toJson))
    }
    override def read(json: JsValue): RenderObject = {
      // An object missing any neutral key fails here even if it has an expression; with an
      // expression key, {"shape":[…],"color":[…],"modelURI":"m","expression":[0.5]} becomes a
      // MoMoExpressInstance.
      val m = json.convertTo[MoMoInstance]
      json.asJsObject.fields.get("expression") match {
        case Some(e) => MoMoExpressInstance(m.shape, m.color, e.convertTo[IndexedSeq[Double]], m.modelURI)
        case None => m
      }
    }
  }

  implicit val renderParameterFormat: RootJsonFormat[RenderParameter] = new RootJsonFormat[RenderParameter] {
    override def write(p: RenderParameter): JsValue = JsObject(
      "version" -> JsString("V2"),
      "pose" -> p.pose.toJson,
      "camera" -> p.camera.toJson,
      "environmentMap" -> p.environmentMap.toJson,
      "directionalLight" -> p.directionalLight.toJson,
      "morphableModel" -> p.renderObject.toJson,
      "imageSize" -> p.image.toJson,
      "colorTransform" -> p.colorTransform.toJson)

    override def read(json: JsValue): RenderParameter = {
      val fields = json.asJsObject.fields
      // A missing version gives None, which fails the same way as a wrong one.
      if (!fields.get("version").contains(JsString("V2"))) deserializationError(s"not a V2 render parameter file: version ${fields.get("version")}")
      // A missing key fails with its name, instead of a generic error from convertTo.
      def field[A: JsonReader](key: String): A = fields.getOrElse(key, deserializationError(s"missing key $key")).convertTo[A]
      RenderParameter(field[Pose]("pose"), field[Camera]("camera"), field[SphericalHarmonicsLight]("environmentMap"),
        field[DirectionalLight]("directionalLight"), field[RenderObject]("morphableModel"), field[PixelImageDomain]("imageSize"),
        field[ColorTransformWithColorContrast]("colorTransform"))
    }
  }
}
