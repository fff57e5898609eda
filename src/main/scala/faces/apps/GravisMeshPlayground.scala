/*
 * Builds surface properties on triangle meshes and uses them to write mesh files and render an
 * image. GravisMeshPlayground.dryRun builds a two-triangle mesh and prints colors and normals
 * queried at a vertex and inside a triangle. Its main loads an MSH mesh, passes it to
 * GravisRendererMeshes.renderPlayground, and writes it back out. renderPlayground builds color and
 * normal properties, writes five MSH files that combine them, and then rasterizes every triangle
 * into one shared frame buffer and z-buffer. Rendering uses a pinhole projection and diffuse
 * shading, and the result is saved as a PNG.
 */
package faces.apps

import java.io.File

import faces.color.RGBA
import faces.image._
import faces.mesh._
import faces.utils.Utilities._
import scalismo.common._
import scalismo.geometry._
import scalismo.mesh._

import scala.math.{max, min}
import scala.util.Random

object GravisMeshPlayground {
  def dryRun: Unit = {
    // we define a few points
    val p1 = Point(0, 0, 0)
    val p2 = Point(1, 0, 0)
    val p3 = Point(1, 1, 0)
    val p4 = Point(0, 0, 1)
    val p5 = Point(0, 1, 1)
    val p6 = Point(0, 1, 0)

    // and a color for each point
    val pointList = IndexedSeq(p1, p2, p3, p4, p5, p6)
    // The two triangles use separate points: triangle 0 uses points 0 to 2, and triangle 1 uses
    // points 3 to 5.
    val triangleList = IndexedSeq(TriangleCell(PointId(0), PointId(1), PointId(2)),
      TriangleCell(PointId(3), PointId(4), PointId(5)))
    val colorList = IndexedSeq(0.0, 0.1, 0.2, 0.3, 0.4, 0.5)

    // first, we declare just a surface mesh, which just a set of vertices and triangles
    val triangulation = TriangleList(triangleList)
    val mesh = TriangleMesh3D(pointList, triangulation)

    // then, we add some color information
    val colorMesh = ColorMesh3D(mesh, new SurfacePointProperty[RGBA](triangulation, colorList.map(c => RGBA(c))))

    // next, we add normal information for each vertex
    val normals = new ConstantProperty[Vector[_3D]](mesh.triangulation, Vector(0,0,1))

    // now, we can query at vertices or everywhere else
    val c2 = colorMesh.color.onSurface(TriangleId(1),  BarycentricCoordinates(0,0,1.0))
    val n2 = normals.atPoint(PointId(2))
    val colorNormalMesh = ColorNormalMesh3D(mesh, colorMesh.color, normals)
    val n2p = colorNormalMesh.normal.onSurface(TriangleId(1), BarycentricCoordinates(0,0,1.0))

    println("at point: color=" + c2 + ", normal=" + n2 + ", normal'=" + n2p)

    // The weights (1,1,2) are scaled to sum to one, giving (0.25,0.25,0.5). This blends the colors
    // of points 3, 4 and 5.
    val bcc = BarycentricCoordinates(1,1,2.0).normalized
    val cs = colorNormalMesh.color.onSurface(TriangleId(1), bcc)
    val ns = colorNormalMesh.normal.onSurface(TriangleId(1), bcc)

    println("on surface: color=" + cs + ", normal=" + ns)
  }

  def main(args: Array[String]): Unit = {
    // .get throws if the read fails, so nothing below runs for a bad file.
    val mshMesh = GravisMeshIO.readMSHMesh(new File("/home/user/data/mesh/" + "mean2012_l7" + ".msh.gz")).get

    GravisRendererMeshes.renderPlayground(mshMesh)
    GravisMeshIO.write(mshMesh, new File("/tmp/scala-mesh-writer-test-direct.msh.gz"))
  }
}

object GravisRendererMeshes {

  def renderPlayground(mshMesh : GravisMSH.MSHMesh): Unit = {
    val mesh = mshMesh.triangleMesh

    // This throws if the mesh carries no vertex colors.
    val color = mshMesh.getVertexColor.get

    val textureColor = {
      mshMesh.getTextureColor(RGBA.WhiteTransparent).get
    }

    val images : IndexedSeq[PixelImage[RGBA]] = {
      val (w,h) = (3,3)
      def makeRandomImage2(w : Int, h : Int) : PixelImage[RGBA] = {
        val randomColor = RGBA(Random.nextDouble(), Random.nextDouble(), Random.nextDouble())
        PixelImage(w, h, (x, y) => randomColor)
      }
      def makeRandomImage(w : Int, h : Int) : PixelImage[RGBA] = {
        PixelImage(w, h, (x, y) => RGBA(Random.nextDouble(), Random.nextDouble(), Random.nextDouble()))
      }
      PixelImage(w, h, (x, y) => RGBA(Random.nextDouble(), Random.nextDouble(), Random.nextDouble()))
      // Makes one 3x3 image per material, and each pixel gets its own random color.
      IndexedSeq.fill(mshMesh.materials.length)(makeRandomImage(w, h))
    }

    // Texture coordinates are cut down to 2D points and attached to each triangle's corners
    // through tti.
    val textureMapping = VertexPropertyPerTriangle(mshMesh.triangulation, mshMesh.tti, mshMesh.textureCoordinates.map(p => Point(p.x, p.y)))
    val textures = images.map { t => new TextureMappedProperty(mshMesh.triangulation, textureMapping, t) }
    // tmi chooses, for each triangle, which of the textures supplies its color.
    val textureColorAlternative = new IndirectProperty(mshMesh.triangulation, mshMesh.tmi, textures)

    val normal = mesh.cellNormals.map(n => n)
    // Face normals are averaged onto the points. Averaging unit vectors gives vectors shorter than
    // one, so each result is normalized again.
    val vertexNormals = new MappedSurfaceProperty(SurfacePointProperty.averagedPointProperty(mesh.triangulation, normal), (n: Vector[_3D]) => n.normalize)

    val specialColors = new MeshSurfaceProperty[RGBA] {
      // The colors are drawn once, one per triangle, so onSurface ignores bcc and each triangle is
      // a single flat color.
      val colors = Array.fill(mesh.triangulation.triangles.size)(RGBA(Random.nextDouble(), Random.nextDouble(), Random.nextDouble()))
      override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): RGBA = colors(triangleId.id)
      override def triangulation: TriangleList = mesh.triangulation
    }

    println("writing msh.gz ...")
    // The five files differ only in their color source and their normal source.
    GravisMeshIO.write(GravisMSH.MSHMesh.fromTriangleMesh3D(mesh, Some(textureColor), Some(vertexNormals)), new File("/tmp/scala-mesh-writer-test-textured.msh.gz"))
    GravisMeshIO.write(GravisMSH.MSHMesh.fromTriangleMesh3D(mesh, Some(specialColors), Some(vertexNormals)), new File("/tmp/scala-mesh-writer-test-triangle-color.msh.gz"))
    GravisMeshIO.write(GravisMSH.MSHMesh.fromTriangleMesh3D(mesh, Some(color), Some(vertexNormals)), new File("/tmp/scala-mesh-writer-test-vertex-color.msh.gz"))
    GravisMeshIO.write(GravisMSH.MSHMesh.fromTriangleMesh3D(mesh, Some(color), Some(normal)), new File("/tmp/scala-mesh-writer-test-vertex-color-face-normals.msh.gz"))
    GravisMeshIO.write(GravisMSH.MSHMesh.fromTriangleMesh3D(mesh, Some(color), None), new File("/tmp/scala-mesh-writer-test-vertex-color-no-normals.msh.gz"))


    def vs(p : Point[_3D], frameBuffer : ImageBuffer[RGBA]) : Point[_3D] = {
      // Shifting z by -1000 puts the mesh in front of the camera. For example, x=100 at z=0
      // becomes z=-1000, so 7.5*100/-1000=-0.75, and the screen x is 500*1.75=875 in a 1000-wide
      // buffer.
      val (x,y,z) = (p.x,p.y,p.z-1000)
      // pinhole projection
      val f = 7.5 // focal length
      val w2 = frameBuffer.width / 2.0
      val h2 = frameBuffer.height / 2.0
      // The shifted z is kept as the third coordinate so it can be used for the depth test.
      Point(w2  * (1 - f*x / z), h2 * (1 + f*y / z), z)
    }
    def vs2D(p : Point[_3D]) : Point[_2D] = Point(p.x, p.y)

    // The shading is 0.2 ambient plus 0.8 times the normal's z component. A normal facing the
    // camera keeps the full color, a sideways one keeps 0.2, and a normal facing away drops below
    // 0.2.
    def diffuse(c : RGBA, n : Vector[_3D]) : RGBA = (c.toRGB * (0.2 + 0.8 * n.dot(Vector(0,0,1)))).toRGBA
    def colorShading(c : RGBA, n : Vector[_3D]) : RGBA = c

    // rasterizes a single triangle into img, using zBuffer for depth testing
    def triangleRasterizer(mesh : TriangleMesh3D,
                           color : MeshSurfaceProperty[RGBA],
                           normal : MeshSurfaceProperty[Vector[_3D]],
                           img : ImageBuffer[RGBA],
                           zBuffer : ImageBuffer[Double], triangleId : TriangleId, frameBuffer : ImageBuffer[RGBA]) = {
      // A pixel is inside only when all three edge tests are nonnegative. That accepts one winding
      // order only, so triangles wound the other way produce no pixels.
      def inTriangle(x : Int, y : Int, x1 : Point[_3D], x2: Point[_3D], x3: Point[_3D]) : Boolean = {
        val (xf,yf) = (x.toDouble, y.toDouble)
        ((x1.x-x2.x)*(yf-x1.y) - (x1.y-x2.y)*(xf-x1.x) >= 0.0 &&
          (x2.x-x3.x)*(yf-x2.y) - (x2.y-x3.y)*(xf-x2.x) >= 0.0  &&
          (x3.x-x1.x)*(yf-x3.y) - (x3.y-x1.y)*(xf-x3.x) >= 0.0)
      }
      val t = mesh.triangulation.triangle(triangleId)
      val (p1,p2,p3) = (mesh.position.atPoint(t.ptId1), mesh.position.atPoint(t.ptId2), mesh.position.atPoint(t.ptId3))
      val (x1,x2,x3) = (vs(p1,frameBuffer), vs(p2,frameBuffer), vs(p3,frameBuffer))

      // This is the bounding box of the projected triangle, rounded outward so that edge pixels
      // are tested.
      val (minX, maxX) = (min(x1.x, min(x2.x, x3.x)).floor.toInt, max(x1.x, max(x2.x, x3.x)).ceil.toInt)
      val (minY, maxY) = (min(x1.y, min(x2.y, x3.y)).floor.toInt, max(x1.y, max(x2.y, x3.y)).ceil.toInt)

      for (x <- minX to maxX; y <- minY to maxY) {
        // The domain check drops pixels that fall outside the image.
        if (inTriangle(x,y, x1,x2,x3) && img.domain.isDefinedAt(x,y)) {
          val bcc = BarycentricCoordinates.pointInTriangle(Point(x, y), vs2D(x1),vs2D(x2),vs2D(x3))
          // Depth is interpolated with the same screen-space barycentric weights that are used for
          // color and normal.
          val z = bcc.interpolateProperty(x1.z, x2.z, x3.z)
          // After the shift z is negative, so a larger z is nearer the camera. The buffer starts
          // at negative infinity, so the first hit on a pixel always writes.
          if (z > zBuffer(x,y)) {
            val c = color.onSurface(triangleId, bcc)
            val n = normal.onSurface(triangleId, bcc)
            img.update(x,y,diffuse(c,n))
            zBuffer.update(x,y,z)
          }
        }
      }
    }

    val (w,h) = (1000, 1000)
    // The frame buffer and z-buffer are shared by every rasterizer call, which is how nearer
    // triangles hide farther ones across calls.
    val frameBuffer = ImageBuffer.makeInitializedBuffer[RGBA](w,h)(RGBA.BlackTransparent)
    val zBuffer = ImageBuffer.makeInitializedBuffer[Double](w,h)(Double.NegativeInfinity)
    val exampleNormals = new ConstantProperty[Vector[_3D]](mesh.triangulation, Vector(0,0,1))
    val blackColor = new ConstantProperty[RGBA](mesh.triangulation, RGBA.White)
    println("started rendering ...")
    time("rendering") {
      for (triangleId <- mesh.triangulation.triangleIds) {
        // frameBuffer is passed as the target image and again as the buffer whose size sets the
        // projection.
        triangleRasterizer(mesh, textureColor, vertexNormals, frameBuffer, zBuffer, triangleId, frameBuffer)
      }
    }
    println("finished rendering.")
    val image : PixelImage[RGBA] = frameBuffer.toImage

    PixelImageIO.write[RGBA](image, new File("/tmp/renderer-normals.png"))
  }

}
