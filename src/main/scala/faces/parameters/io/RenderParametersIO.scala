package faces.parameters.io

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import faces.parameters.RenderParameter
import spray.json._

import scala.util.Try

/** Reads and writes `.rps` render-parameter files (JSON, [[RenderParameterJSONFormatV2]]). */
object RenderParametersIO {
  import RenderParameterJSONFormatV2.renderParameterFormat

  def fromFile(file: File): Try[RenderParameter] = readJson(file).map(_.convertTo[RenderParameter])

  def toFile(parameter: RenderParameter, file: File): Try[Unit] = writeJson(parameter.toJson, file)

  /** Reads the value under the key `path` of a file's top-level JSON object. */
  def fromFileWithPath[A](file: File, path: String)(reader: JsonReader[A]): Try[A] =
    readJson(file).map(json => reader.read(json.asJsObject.fields.getOrElse(path, deserializationError(s"no key $path in $file"))))

  /** Writes a file whose JSON object holds the value under the key `path`. */
  def toFileWithPath[A](value: A, file: File, path: String, writer: JsonWriter[A]): Try[Unit] =
    writeJson(JsObject(path -> writer.write(value)), file)

  private def readJson(file: File): Try[JsValue] = Try(new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8).parseJson)

  private def writeJson(json: JsValue, file: File): Try[Unit] =
    Try(Files.write(file.toPath, json.prettyPrint.getBytes(StandardCharsets.UTF_8)))
}
