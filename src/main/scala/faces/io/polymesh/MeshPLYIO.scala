package faces.io.polymesh

import java.io._

import faces.mesh.polymesh.{FaceList, Line, PointProperty, PolyMesh, Quad, Triangle}
import faces.color.RGB
import faces.utils.ResourceManagement
import scalismo.geometry.{Dim, NDSpace, _3D}

import scala.io.Source
import scala.util.Try

/**
 * File IO for PLY mesh files.
 */
object MeshPLYIO {

  /**
   * Write a polymesh as a PLY file
   *
   * PLY is an extensible file format with specific header elements and element properties
   *
   * @param mesh   Mesh to write
   * @param file   File name
   * @return
   */
  def write(mesh: PolyMesh[_3D], file: File): Try[Unit] = {
    Try {
      val nVertex = mesh.domain.numberOfPoints
      val nFaces = mesh.faceList.length

      ResourceManagement.using(new PrintWriter(new FileWriter(file))) { writer =>
        // write a simple ply header
        writer.println("ply")
        writer.println("format ascii 1.0")
        // The counts declared here must match the vertex and face lines written below, or readers
        // will misread the body.
        writer.println("element vertex " + nVertex)
        writer.println("property float x")
        writer.println("property float y")
        writer.println("property float z")
        writer.println("element face " + nFaces)
        // Each face line gives its vertex count, then zero-based indices into the vertex list. The
        // count is declared uchar, so it must be 0 to 255.
        writer.println("property list uchar int vertex_indices")
        writer.println("end_header")

        // write the vertex information
        mesh.domain.points.foreach { vertex =>
          writer.println(s"${vertex.x} ${vertex.y} ${vertex.z}")
        }

        // write the face information
        mesh.faceList.faces.foreach { face =>
          val indexString = face.pointIds.mkString(" ")
          // The line starts with the vertex count, for example 3 for a triangle, followed by its
          // point ids.
          writer.println(s"${face.numberOfPoints} " + indexString)
        }
      }

    }
  }

  /**
   * Write a polymesh with a per-vertex color property as PLY file.
   *
   * PLY is an extensible file format with specific header elements and element properties
   *
   * @param mesh        Mesh to write
   * @param vertexColor Color of mesh (per vertex)
   * @param file        File name
   * @return
   */
  def write(mesh: PolyMesh[_3D], vertexColor: PointProperty[RGB], file: File): Try[Unit] = {
    // color channel in [0, 1] to an unsigned byte value in [0, 255]
    def toByte(v: Double): Int = (v * 255.0).toInt.toByte & 0xFF

    Try {
      val nVertex = mesh.domain.numberOfPoints
      val nFaces = mesh.faceList.length

      ResourceManagement.using(new PrintWriter(new FileWriter(file))) { writer =>
        // write a simple ply header
        writer.println("ply")
        writer.println("format ascii 1.0")
        writer.println("element vertex " + nVertex)
        writer.println("property float x")
        writer.println("property float y")
        writer.println("property float z")
        // Color properties are declared after x, y, z, in the same order each vertex line writes
        // them.
        writer.println("property uchar red")
        writer.println("property uchar green")
        writer.println("property uchar blue")
        writer.println("element face " + nFaces)
        writer.println("property list uchar int vertex_indices")
        writer.println("end_header")

        // write the vertex information
        mesh.domain.pointIds.foreach { vertexId =>
          val vertex = mesh.domain.point(vertexId)

          // Colors are looked up by point id, so vertexColor needs a value for every point of the
          // mesh.
          val color = vertexColor.pointValues(vertexId.id)
          // toByte truncates, so a channel of 0.5 gives 127 (127.5 cut down) and 1.0 gives 255.
          writer.println(s"${vertex.x} ${vertex.y} ${vertex.z} ${toByte(color.r)} ${toByte(color.g)} ${toByte(color.b)}")
        }

        // write the face information
        mesh.faceList.faces.foreach { face =>
          val indexString = face.pointIds.mkString(" ")
          writer.println(s"${face.numberOfPoints} " + indexString)
        }
      }

    }

  }

  /**
   * Read a polymesh from an ASCII PLY file, as the `write` methods write it: the vertex coordinates are the
   * properties x, y (and z for 3D), other vertex properties such as colour are skipped; faces of 2, 3 or 4 points
   * become a Line, Triangle or Quad.
   *
   * @param file  File name
   * @tparam D Dimensionality of the mesh, must match the number of coordinates in the file
   */
  def read[D <: Dim](file: File)(implicit space: NDSpace[D], create: PolyMesh.Create[D]): Try[PolyMesh[D]] = {
    Try {
      val lines = ResourceManagement.using(Source.fromFile(file))(_.getLines().map(_.trim).toIndexedSeq)
      if (lines.take(2) != IndexedSeq("ply", "format ascii 1.0")) throw new IOException(s"$file is not an ASCII PLY file")
      val headerEnd = lines.indexOf("end_header")
      if (headerEnd < 0) throw new IOException(s"$file: PLY header without end_header")

      // elements in file order: (name, count, property names)
      val elements = lines.slice(2, headerEnd).map(_.split("\\s+")).foldLeft(IndexedSeq.empty[(String, Int, IndexedSeq[String])]) {
        case (els, Array("element", name, count)) => els :+ ((name, count.toInt, IndexedSeq.empty[String]))
        case (els :+ ((name, count, props)), Array("property", rest@_*)) => els :+ ((name, count, props :+ rest.last))
        case (els, _) => els
      }
      // the body holds the lines of each element in turn, one line per item
      val starts = elements.scanLeft(headerEnd + 1)(_ + _._2)
      if (starts.last > lines.length) throw new IOException(s"$file: PLY body shorter than its header declares")
      val body = elements.zip(starts).map { case ((name, count, props), start) =>
        name -> (props, lines.slice(start, start + count).map(_.split("\\s+")))
      }.toMap

      val (vertexProps, vertexRows) = body.getOrElse("vertex", (IndexedSeq.empty[String], IndexedSeq.empty[Array[String]]))
      val coordinates = IndexedSeq("x", "y", "z").map(vertexProps.indexOf(_)).filter(_ >= 0)
      if (coordinates.length != space.dimensionality)
        throw new IOException(s"$file: ${coordinates.length} vertex coordinates, expected ${space.dimensionality}")
      val points = vertexRows.map(row => space.createPoint(coordinates.map(row(_).toDouble).toArray))

      val faces = body.get("face").map(_._2).getOrElse(IndexedSeq.empty).map { row =>
        row.slice(1, 1 + row(0).toInt).map(_.toInt) match {
          case Array(p1, p2) => Line(p1, p2)
          case Array(p1, p2, p3) => Triangle(p1, p2, p3)
          case Array(p1, p2, p3, p4) => Quad(p1, p2, p3, p4)
          case ids => throw new IOException(s"$file: unsupported face with ${ids.length} points")
        }
      }
      PolyMesh(points, FaceList(faces))
    }
  }

}
