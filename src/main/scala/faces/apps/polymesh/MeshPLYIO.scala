package faces.apps.polymesh

import java.io.{File, FileWriter, PrintWriter}

import faces.color.RGB
import faces.utils.ResourceManagement
import scalismo.geometry.{Dim, _3D}

import scala.util.Try

object MeshPLYIO {

  def write(mesh: PolyMesh[_3D], file: File): Try[Unit] = {
    Try {
      val nVertex = mesh.domain.numberOfPoints
      val nFaces = mesh.faceList.length

      ResourceManagement.using(new PrintWriter(new FileWriter(file))) { writer =>
        // create header
        writer.println("ply")
        writer.println("format ascii 1.0")
        // The counts declared here must match the number of lines written below, or readers
        // misparse the file.
        writer.println(s"element vertex $nVertex")
        writer.println("property float x")
        writer.println("property float y")
        writer.println("property float z")
        writer.println(s"element face $nFaces")
        // Each face line gives its vertex count first, as the uchar list length, then the int
        // indices into the vertex list.
        writer.println("property list uchar int vertex_indices")
        writer.println("end_header")

        // write vertices positions
        for (vertex <- mesh.domain.points) {
          // Faces refer to vertices by their position in this list.
          writer.println(s"${vertex.x} ${vertex.y} ${vertex.z}")
        }

        for (face <- mesh.faceList.faces) {
          val indexString = face.pointIds.mkString(" ")
          writer.println(s"${face.numberOfPoints} $indexString")
        }
      }
    }
  }

  def write(mesh: PolyMesh[_3D], vertexColor: PointProperty[RGB], file: File): Try[Unit] = {
    Try {

      val nVertex = mesh.domain.numberOfPoints
      val nFaces = mesh.faceList.length

      ResourceManagement.using(new PrintWriter(new FileWriter(file))) { writer =>
        // unsigned 0-255 value, as declared by the "uchar" properties
        def toByte(v: Double) = {
          (v * 255).toInt.toByte & 0xFF
        }

        // create header
        writer.println("ply")
        writer.println("format ascii 1.0")
        writer.println(s"element vertex $nVertex")
        writer.println("property float x")
        writer.println("property float y")
        writer.println("property float z")
        writer.println("property uchar red")
        writer.println("property uchar green")
        writer.println("property uchar blue")
        writer.println(s"element face $nFaces")
        writer.println("property list uchar int vertex_indices")
        writer.println("end_header")

        //write vertex data
        for (vertexId <- mesh.domain.pointIds) {
          val vertex = mesh.domain.point(vertexId)
          val color = vertexColor.pointValues(vertexId)
          // Colors are scaled from 0-1 to 0-255 by truncation and masked to unsigned, e.g. 1.0
          // gives 255 and 0.5 gives 127.
          writer.println(s"${vertex.x} ${vertex.y} ${vertex.z} ${toByte(color.r)} ${toByte(color.g)} ${toByte(color.b)}")
        }

        for (face <- mesh.faceList.faces) {
          val indexString = face.pointIds.mkString(" ")
          writer.println(s"${face.numberOfPoints} $indexString")
        }
      }
    }
  }

  def read[D <: Dim](file: File): Try[PolyMesh[D]] = {
    Try {
      ???
    }
  }
}
