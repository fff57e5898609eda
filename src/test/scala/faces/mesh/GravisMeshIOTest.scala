/*
 * Round-trips meshes through the gzipped .msh format and checks that points, triangulation,
 * colours, normals and textures come back as written. Each case builds an MSHMesh from a scalismo
 * TriangleMesh3D with an optional colour property and optional normals. It writes the mesh to a
 * temporary file and reads it back through roundTrip. It then samples the original and the read
 * surface at every triangle and at each barycentric point in bccs.
 */
package faces.mesh

import java.io.File

import faces.color.RGBA
import faces.image.PixelImage
import faces.mesh.GravisMSH.MSHMesh
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry._
import scalismo.mesh._

class GravisMeshIOTest {
  /**
   * Two triangles share the edge 0-2, and the fourth vertex is lifted to z = 1, so the two face
   * normals differ and per-triangle normals can be told apart.
   */
  private val mesh = TriangleMesh3D(IndexedSeq(Point(0, 0, 0), Point(1, 0, 0), Point(1, 1, 0), Point(0, 1, 1)),
    TriangleList(IndexedSeq(TriangleCell(0, 1, 2), TriangleCell(0, 2, 3))))
  private val tl = mesh.triangulation
  /**
   * The three canonical corners plus one interior point, so comparisons cover vertex values and
   * interpolation between them.
   */
  private val bccs = (0 until 3).map(BarycentricCoordinates.canonical) :+ BarycentricCoordinates(0.2, 0.3, 0.5)

  private def roundTrip(msh: MSHMesh): MSHMesh = {
    val file = File.createTempFile("mesh", ".msh.gz")
    file.deleteOnExit()
    // The .get calls rethrow a write or read failure, so the test stops with its cause instead of
    // comparing against nothing.
    GravisMeshIO.write(msh, file).get
    GravisMeshIO.readMSHMesh(file).get
  }

  private def assertSameOnSurface[A](expected: MeshSurfaceProperty[A], actual: MeshSurfaceProperty[A])(dist: (A, A) => Double): Unit =
    // The message names the triangle and coordinates of the first mismatch; the tolerance applies
    // to the caller's distance.
    for (t <- tl.triangleIds; b <- bccs) assertEquals(s"$t $b", 0.0, dist(expected(t, b), actual(t, b)), 1e-6)

  /**
   * L1 distance over all four channels, so an alpha difference counts as much as a colour one.
   */
  private def rgbaDist(a: RGBA, b: RGBA) = math.abs(a.r - b.r) + math.abs(a.g - b.g) + math.abs(a.b - b.b) + math.abs(a.a - b.a)

  @Test def roundTripsVertexAndTriangleColorsAndNormals(): Unit = {
    val vertexColor = SurfacePointProperty(tl, IndexedSeq(RGBA(1, 0, 0), RGBA(0, 1, 0), RGBA(0, 0, 1, 0.5), RGBA(0.2, 0.4, 0.6)))
    val read = roundTrip(MSHMesh.fromTriangleMesh3D(mesh, Some(vertexColor), Some(mesh.vertexNormals)))
    assertEquals(mesh.pointSet.pointSequence, read.triangleMesh.pointSet.pointSequence)
    assertEquals(tl, read.triangulation)
    assertEquals(vertexColor.pointData, read.vertexColorMesh.get.color.pointData)
    assertSameOnSurface(vertexColor, read.getVertexColor().get)(rgbaDist)
    assertEquals(mesh.vertexNormals.pointData, read.normal)

    // flat colour per triangle, face normals
    val triangleColor = TriangleProperty(tl, IndexedSeq(RGBA(0.1, 0.2, 0.3), RGBA(0.9, 0.8, 0.7, 0.6)))
    val flat = roundTrip(MSHMesh.fromTriangleMesh3D(mesh, Some(triangleColor), Some(mesh.cellNormals)))
    assertSameOnSurface(triangleColor, flat.getVertexColor().get)(rgbaDist)
    // Face normals are read back one per triangle corner, each triangle's normal repeated three
    // times in triangle order.
    assertEquals(mesh.cellNormals.triangleData.flatMap(n => Seq(n, n, n)), flat.normal)
    assertTrue(flat.getSingleTextureColor[RGBA]().isEmpty)

    // no colour at all
    assertTrue(roundTrip(MSHMesh.fromTriangleMesh3D(mesh, None, None)).getVertexColor().isEmpty)
  }

  @Test def roundTripsTexture(): Unit = {
    val texture = PixelImage(3, 2, (x: Int, y: Int) => RGBA(x / 2.0, y.toDouble, 0.25, 1.0))
    val uv = SurfacePointProperty(tl, IndexedSeq(Point(0.1, 0.1), Point(0.9, 0.1), Point(0.9, 0.9), Point(0.1, 0.9)))
    val textured = TextureMappedProperty(tl, uv, texture, RGBA.RGBAOperations)
    val read = roundTrip(MSHMesh.fromTriangleMesh3D(mesh, Some(textured), None))
    assertTrue(read.getVertexColor().isEmpty)
    assertEquals(1, read.materials.length)
    val readTexture = read.getSingleTextureColor[RGBA]().get
    assertEquals(texture.values, readTexture.texture.values)
    // Texture coordinates are compared as 2D points by Euclidean distance.
    assertSameOnSurface(textured.textureMapping, readTexture.textureMapping)((a, b) => (a - b).norm)
    // the texture is read bilinearly: at the image centre, between the two rows
    assertEquals(0.5, readTexture(TriangleId(0), BarycentricCoordinates(0.5, 0, 0.5)).g, 1e-6)

    // several materials, chosen per triangle
    val second = TextureMappedProperty(tl, uv, texture.map(c => RGBA(1 - c.r, c.g, c.b, c.a)), RGBA.RGBAOperations)
    // Triangle 0 takes material 1 and triangle 1 takes material 0, so swapped indices would show
    // up both in tmi and in the sampled colours.
    val colors = new IndirectProperty(tl, IndexedSeq(1, 0), IndexedSeq(textured, second))
    val both = roundTrip(MSHMesh.fromTriangleMesh3D(mesh, Some(colors), None))
    assertEquals(IndexedSeq(1, 0), both.tmi)
    assertSameOnSurface(colors, both.getTextureColor(RGBA.White).get)(rgbaDist)
  }
}
