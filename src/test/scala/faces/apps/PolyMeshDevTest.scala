package faces.apps

import java.io.File

import faces.apps.polymesh.PolyMeshDev
import faces.io.polymesh.MeshPLYIO
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry._3D

class PolyMeshDevTest {

  /** The sphere is written as quads and as triangles; a quad and the triangles split from it have one normal. */
  @Test def sphereMesh(): Unit = {
    val out = Fixtures.output(PolyMeshDev.main(Array())).split("\n")
    for ((name, faces) <- Seq("quad" -> 90, "triangles" -> 160)) {
      val mesh = MeshPLYIO.read[_3D](new File(s"/tmp/polymesh-$name.ply")).get
      assertEquals((82, faces), (mesh.domain.numberOfPoints, mesh.faceList.length))
    }
    assertTrue(java.awt.Frame.getFrames.exists(f => f.getTitle == "SphereMesh" && f.isShowing))
    def dot(n: String) = out.find(_.startsWith(n + "=")).get.split("n dot l=")(1).toDouble
    assertEquals(dot("nq"), dot("nt"), 1e-9)
    assertEquals(dot("nm"), dot("nt"), 1e-9)
  }
}
