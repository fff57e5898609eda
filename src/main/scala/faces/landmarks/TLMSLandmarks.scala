package faces.landmarks

import java.io.{File, PrintWriter}

import scalismo.geometry.{Point, _2D, _3D}

import scala.io.Source
import scala.util.Try

/** Named image landmark (image coordinates, pixel centres at integers); `visible` is false for occluded points. */
case class TLMSLandmark2D(id: String, point: Point[_2D], visible: Boolean)

case class TLMSLandmark3D(id: String, point: Point[_3D], visible: Boolean)

/**
  * `.tlms` landmark files: one landmark a line, `id visible x y` (2D) or `id visible x y z` (3D), separated by
  * white space, with visible 1 or 0. Empty lines are skipped.
  */
object TLMSLandmarksIO {

  def read2D(file: File): Try[IndexedSeq[TLMSLandmark2D]] = readLines(file, 2) { (id, visible, c) =>
    TLMSLandmark2D(id, Point(c(0), c(1)), visible)
  }

  def read3D(file: File): Try[IndexedSeq[TLMSLandmark3D]] = readLines(file, 3) { (id, visible, c) =>
    TLMSLandmark3D(id, Point(c(0), c(1), c(2)), visible)
  }

  def write2D(landmarks: Seq[TLMSLandmark2D], file: File): Try[Unit] =
    writeLines(file, landmarks.map(l => (l.id, l.visible, Seq(l.point.x, l.point.y))))

  def write3D(landmarks: Seq[TLMSLandmark3D], file: File): Try[Unit] =
    writeLines(file, landmarks.map(l => (l.id, l.visible, Seq(l.point.x, l.point.y, l.point.z))))

  private def readLines[L](file: File, dim: Int)(make: (String, Boolean, IndexedSeq[Double]) => L): Try[IndexedSeq[L]] = Try {
    val source = Source.fromFile(file)
    try {
      source.getLines().map(_.trim).filter(_.nonEmpty).map { line =>
        val fields = line.split("\\s+")
        if (fields.length != dim + 2) throw new IllegalArgumentException(s"$file: expected 'id visible ${"xyz".take(dim).mkString(" ")}', got '$line'")
        make(fields(0), fields(1) != "0", fields.drop(2).map(_.toDouble).toIndexedSeq)
      }.toIndexedSeq
    } finally source.close()
  }

  private def writeLines(file: File, lines: Seq[(String, Boolean, Seq[Double])]): Try[Unit] = Try {
    val out = new PrintWriter(file)
    try lines.foreach { case (id, visible, c) => out.println((id +: (if (visible) "1" else "0") +: c.map(_.toString)).mkString(" ")) }
    finally out.close()
  }
}
