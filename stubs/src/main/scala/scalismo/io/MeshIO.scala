// Stand-in for the outside scalismo library (not available here): reading meshes from legacy ASCII .vtk files, written from its callers.
package scalismo.io

import java.io.{File, IOException}

import scalismo.geometry.{Point, _3D}
import scalismo.mesh.{TriangleCell, TriangleList, TriangleMesh3D}

import scala.io.Source
import scala.util.Try

object MeshIO {

  /**
   * Reads a triangle mesh from a legacy ASCII VTK polydata file (`DATASET POLYDATA` with `POINTS` and
   * `POLYGONS`; polygons with more than three corners are split into a fan of triangles). Point and cell
   * data sections are skipped.
   */
  def readMesh(file: File): Try[TriangleMesh3D] = Try {
    if (!file.getName.toLowerCase.endsWith(".vtk")) throw new IOException(s"unknown mesh file type: $file")
    val source = Source.fromFile(file)
    val lines = try source.getLines().toIndexedSeq finally source.close()
    if (lines.size < 4 || !lines.head.startsWith("# vtk DataFile")) throw new IOException(s"not a legacy vtk file: $file")
    if (lines(2).trim.toUpperCase != "ASCII") throw new IOException(s"only ASCII vtk files are supported: $file")
    if (!lines.exists(_.trim.toUpperCase.startsWith("DATASET POLYDATA"))) throw new IOException(s"vtk file holds no polydata: $file")

    // everything after the header as one token stream
    val tokens = lines.drop(3).iterator.flatMap(_.trim.split("\\s+")).filter(_.nonEmpty).buffered
    var points = IndexedSeq.empty[Point[_3D]]
    var triangles = IndexedSeq.empty[TriangleCell]
    while (tokens.hasNext) tokens.next().toUpperCase match {
      case "POINTS" =>
        val n = tokens.next().toInt
        tokens.next() // data type
        points = IndexedSeq.fill(n)(Point(tokens.next().toDouble, tokens.next().toDouble, tokens.next().toDouble))
      case "POLYGONS" =>
        val n = tokens.next().toInt
        tokens.next() // total number of integers in the section
        triangles = (0 until n).flatMap { _ =>
          val ids = IndexedSeq.fill(tokens.next().toInt)(tokens.next().toInt)
          (1 until ids.size - 1).map(i => TriangleCell(ids(0), ids(i), ids(i + 1)))
        }
      case "POINT_DATA" | "CELL_DATA" =>
        while (tokens.hasNext) tokens.next()
      case _ =>
    }
    if (triangles.exists(_.pointIds.exists(_.id >= points.size))) throw new IOException(s"triangle refers to a missing point: $file")
    TriangleMesh3D(points, TriangleList(triangles))
  }
}
