/*
 * Writes a mixed triangle-and-quad polygon mesh to a temporary PLY file, with and without
 * per-point colours, and checks that it reads back equal to the original.
 */
package faces.io.polymesh

import java.io.File

import faces.color.RGB
import faces.mesh.polymesh._
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.{Point, _2D, _3D}

class MeshPLYIOTest {

  /** A triangle and a quad, written with and without vertex colours, read back as the same mesh. */
  @Test def writeReadRoundTrip(): Unit = {
    // Equality is exact, so awkward values such as 1e-17 must survive the round trip unchanged.
    val points = IndexedSeq(Point(0.0, 0.0, 0.0), Point(1.5, 0.0, -2.0), Point(1.0, 1e-17, 3.25), Point(0.0, 1.0, 0.5), Point(-1.0, 0.5, 7.0))
    val faces = FaceList(IndexedSeq(Triangle(0, 1, 2), Quad(1, 4, 3, 2)))
    val mesh = PolyMesh3D(points, faces)
    // One RGB colour per point.
    val colors = PointProperty(faces, points.map(p => RGB(0.1, 0.5, 1.0)))
    val file = File.createTempFile("polymesh", ".ply")
    file.deleteOnExit()

    MeshPLYIO.write(mesh, file).get
    assertEquals(mesh, MeshPLYIO.read[_3D](file).get)
    // Overwrites the same file, now with colours; reading it as a plain mesh must still give the
    // original geometry.
    MeshPLYIO.write(mesh, colors, file).get
    assertEquals(mesh, MeshPLYIO.read[_3D](file).get)
    // Reading a 3D file as 2D yields a Failure.
    assertTrue(MeshPLYIO.read[_2D](file).isFailure)
  }
}
