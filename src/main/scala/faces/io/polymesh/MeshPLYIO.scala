package faces.io.polymesh

import java.io._

import faces.mesh.polymesh.{PointProperty, PolyMesh}
import scalismo.faces.color.RGB
import scalismo.faces.utils.ResourceManagement
import scalismo.geometry.{Dim, _3D}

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
   * Read a polymesh from a PLY file.
   *
   * @todo Implementation missing!
   * @param file  File name
   * @tparam D Dimensionality of the mesh
   */
  def read[D <: Dim](file: File): Try[PolyMesh[D]] = {
    Try {
      ???
    }
  }

}
