/*
 * Builds a sphere out of triangles and quads, converts it to a triangle mesh and back, writes PLY
 * files, and renders the polygon mesh and the triangle mesh side by side with the same shading so
 * their results and timings can be compared. It also holds 2D point-in-triangle and
 * point-in-polygon tests and a per-pixel rasterizer that colours one quad, and the same quad split
 * into two triangles, by interpolating vertex colours. The sphere comes from makeSphereMesh, and
 * isInside sends 3- and 4-point faces to inTriangle or inQuad. main runs only the sphere test.
 */
package faces.apps.polymesh

import scalismo.common.{CreateUnstructuredPointsDomain, UnstructuredPointsDomain}
import scalismo.geometry.{NDSpace, Point, Vector, _2D, _3D}
import scalismo.mesh._
import faces.image.ImageBuffer
import java.io.File

import faces.color.RGB
import faces.utils.Utilities

import scala.collection.mutable.ArrayBuffer
import scala.math.{abs, max, min}
import faces.gui.{GUIBlock, ImagePanel}
import faces.gui.GUIBlock._

import faces.render._
import faces.mesh.polymesh._
import faces.io.polymesh.MeshPLYIO

object PolyMeshDev {

  def sphereMeshTest(): Unit = {
    // With 10 inclinations and 10 azimuths this gives 8 rings of 10 points plus 2 poles, so 82
    // points, and 90 faces: 10 north triangles, 70 quads and 10 south triangles.
    val mesh = makeSphereMesh(1.0, 10, 10).asInstanceOf[PolyMesh3D]
    println(mesh)

    val tMesh = mesh.toTriangleMesh3D
    // Every face of qMesh is a triangle, so a TriangleId of tMesh can be used directly as a face
    // id of qMesh, as the overload below does.
    val qMesh = PolyMesh3D.fromTriangleMesh(tMesh).asInstanceOf[PolyMesh3D]

    new PolyMeshProperty[RGB] with MeshSurfaceProperty[RGB] {
      override def onSurface(faceId: Int, bcc: PolyBCC): RGB = {
        val p = qMesh.surface(faceId, bcc)
        val v = p.y
        if (v > 0.0) RGB(0.0, v, 0.0) else RGB(-v, 0.0, 0.0)
      }

      // The triangle's three weights become a three-entry PolyBCC, so both surface lookups share
      // one colour rule: green for positive y, red for negative y.
      override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): RGB = {
        // we just call the polygon interpolation, but given the BCC of a triangle
        onSurface(triangleId.id, new PolyBCC(IndexedSeq(bcc.a, bcc.b, bcc.c).toArray))
      }
      override def triangulation: TriangleList = tMesh.triangulation
    }
    // On the unit sphere z lies in [-1, 1], so each channel stays in [0, 1]. For example, z = -0.5
    // gives RGB(0.5, 0, 0).
    val vertexColor = PointProperty(mesh.faceList, mesh.points.map(p => {
      if (p.z > 0.0) RGB(0.0, p.z, 0.0) else RGB(-p.z, 0.0, 0.0)
    }))
    val vertexColorT = SurfacePointProperty(tMesh.triangulation, tMesh.pointSet.points.map(p => {
      if (p.z > 0.0) RGB(0.0, p.z, 0.0) else RGB(-p.z, 0.0, 0.0)
    }).toIndexedSeq)

    MeshPLYIO.write(mesh, vertexColor, new File("/tmp/polymesh-quad.ply")).get
    MeshPLYIO.write(PolyMesh3D.fromTriangleMesh(tMesh), vertexColor, new File("/tmp/polymesh-triangles.ply")).get

    val w = 800
    val h = 600
    val frustum = Frustum.fromFocal(5.0, 4.0/3.0, 5.0, 15.0)
    println(frustum)
    val orthoFrustum = Frustum.fromHeight(3.0, 4.0/3.0, 5.0, 15.0)
    println(orthoFrustum)

    // The sphere is shifted 10 units along negative z before projection, and the printed probes
    // show where sample points land in projected and window coordinates.
    val ps = new FrustumPinholeProjection(frustum).pointShader(new Translation3D(scalismo.geometry.Vector(0, 0, -10)))
    val wt = new WindowTransform(w, h)
    println(s"P: (0, 0, 0) -> ${ps(Point(0,0,0))} -> ${wt(ps(Point(0,0,0)))}")
    println(s"P: (1, 0, 0) -> ${ps(Point(1,0,0))} -> ${wt(ps(Point(1,0,0)))}")
    println(s"P: (0, 1, 0) -> ${ps(Point(0,1,0))} -> ${wt(ps(Point(0,1,0)))}")
    println(s"P: (1, 1, -1) -> ${ps(Point(1,1,-1))} -> ${wt(ps(Point(1,1,-1)))}")

    val normals = mesh.cellNormals
    // (0.5, 0, 1) normalizes to about (0.447, 0, 0.894).
    val l = Vector(0.5, 0.0, 1).normalize
    // n·l is clamped at zero, so faces turned away from the light come out black rather than with
    // negative colour.
    val pixelShader = (fId: Int, bcc: PolyBCC) => {
      val n = normals(fId, bcc)
      RGB( max(n dot l, 0.0) ) x vertexColor(fId, bcc)
    }
    val image = Utilities.time("poly renderer"){
      PolygonRenderer.renderMesh(mesh, (p:Point[_3D]) => ps(p), pixelShader, ZBuffer[RGB](w, h, RGB.Black)).toImage
    }
    val normalsT = tMesh.cellNormals
    val pixelShaderT = (tId: TriangleId, bcc: BarycentricCoordinates) => {
      val n = normalsT(tId, bcc)
      RGB( max(n dot l, 0.0) ) x vertexColorT(tId, bcc)
    }
    val tImage = Utilities.time("triangle renderer"){
      TriangleRenderer.renderMesh(tMesh, ps, PixelShader(pixelShaderT), ZBuffer[RGB](w, h, RGB.Black)).toImage
    }
    GUIBlock.shelf(Seq(new ImagePanel[RGB](w, h, image), new ImagePanel[RGB](w, h, tImage))).displayInNewFrame("SphereMesh")

    // Faces 0 to 9 are the north triangles, so face 19 is the last quad of the first ring, and its
    // normal is sampled at the face's mid coordinates.
    val nm = mesh.cellNormals(19, PolyBCC.mid(mesh.faceList.face(19).numberOfPoints))
    val nq = qMesh.cellNormals(29, PolyBCC.mid(3))
    val nt = tMesh.cellNormals(TriangleId(29), BarycentricCoordinates.center)

    println("normals:")
    println(s"nq=$nq, n dot l=${nq dot l}")
    println(s"nm=$nm, n dot l=${nm dot l}")
    println(s"nt=$nt, n dot l=${nt dot l}")
  }

  /**
   * Each term is the cross product of an edge with the vector to p. All three are at least zero
   * when p is on or to the left of every edge, which holds for counter-clockwise triangles. Points
   * on an edge count as inside.
   */
  def inTriangleLeftCCW(p: Point[_2D], a: Point[_2D], b: Point[_2D], c: Point[_2D]): Boolean = {
    val x = p.x
    val y = p.y
    val test = (b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x) >= 0 &&
      (c.x - b.x) * (y - b.y) - (c.y - b.y) * (x - b.x) >= 0 &&
      (a.x - c.x) * (y - c.y) - (a.y - c.y) * (x - c.x) >= 0

    test
  }

  /**
   * Handles a convex n-gon, closing the last edge back to the first point through the modulo. The
   * loop stops at the first edge that has p on its right. With no points the loop never runs and
   * the result is true.
   */
  def inPolyLeftCCW(p: Point[_2D], points: IndexedSeq[Point[_2D]]): Boolean = {
    val n = points.size
    val x = p.x
    val y = p.y
    var i = 0
    var left = true
    while(i < points.size && left){
      val next = (i+1) % n
      left = left && (((points(next).x - points(i).x) * (y - points(i).y)) - ((points(next).y - points(i).y) * (x - points(i).x)) >= 0.0)
      i += 1
    }
    left
  }

  /**
   * For p = (3, 3) and the order (a, b, c), the first edge term in inTriangle is (-4)(2) - (-1)(2)
   * = -6, so it returns false. For (a, c, b) its three terms are 4, 4 and 6, so it returns true.
   * The left-CCW tests behave the other way round.
   */
  def triangleTests(): Unit = {
    val a = Point(1.0, 1.0)
    val b = Point(5.0, 2.0)
    val c = Point(3.0, 5.0)

    val p = Point(3.0, 3.0)

    def inside(a: Point[_2D], b: Point[_2D], c: Point[_2D]): Unit = {
      println(s"inTriangle: ${inTriangle(p, a, b, c)}")
      println(s"inPoly: ${inPolyLeftCCW(p, IndexedSeq(a, b, c))}")
      println(s"inTriangleLeftCCW: ${inTriangleLeftCCW(p, a, b, c)}")
    }

    println("p in (a, b, c) (CCW)")
    inside(a, b, c)
    println("p in (a, c, b) (CW)")
    inside(a, c ,b)
  }

  def polyRasterizerTest() = {

    val w = 512
    val h = 512
    // The corners of the unit square are scaled to pixel coordinates, for example (0.9, 0.1)
    // becomes (460.8, 51.2).
    val points = IndexedSeq(Point(0.0, 0.0), Point(0.1, 0.9), Point(0.9, 0.9), Point(0.9, 0.1)).map(p => Point(p.x * w, p.y * h))

    val qFL = FaceList(IndexedSeq(
      Quad(0, 1, 2, 3)
    ))
    val qMesh = PolyMesh2D(points, qFL)

    // The two triangles share the diagonal from point 1 to point 3, which is the same split inQuad
    // uses.
    val tFL = FaceList(IndexedSeq(
      Triangle(0, 1, 3),
      Triangle(1, 2, 3)
    ))
    val tMesh = PolyMesh2D(points, tFL)

    val colors = Array[RGB](
      RGB(1, 0, 0),
      RGB(0, 1, 0),
      RGB(0, 0, 1),
      RGB.Black
    )

    val qColor = PointProperty(qFL, colors)
    val tColor = PointProperty(tFL, colors)

    val qB = ImageBuffer.makeInitializedBuffer(w, h)(RGB.White)
    // Every pixel is tested against every face. A pixel on the shared diagonal is inside both
    // triangles, and the face visited later overwrites it.
    for(x <- 0 until w){
      for(y <- 0 until h){
        qMesh.faceList.faceIds.foreach(q => {
          val p = Point(x, y)
          val points = qMesh.pointsInCell(q)
          if(isInside(p, points)){
            val bcc = PolyBCC.pointInPolyFace2D(p, points)
            qB(x, y) = qColor(q, bcc)
          }
        })
      }
    }

    val tB = ImageBuffer.makeInitializedBuffer(w, h)(RGB.White)
    for(x <- 0 until w){
      for(y <- 0 until h){
        tMesh.faceList.faceIds.foreach(q => {
          val p = Point(x, y)
          val points = tMesh.pointsInCell(q)
          if(isInside(p, points)){
            val bcc = PolyBCC.pointInPolyFace2D(p, points)
            tB(x, y) = tColor(q, bcc)
          }
        })
      }
    }

    val qView = new ImagePanel[RGB](w, h, qB.toImage)
    val tView = new ImagePanel[RGB](w, h, tB.toImage)
    GUIBlock.shelf(Seq(qView, tView)).displayInNewFrame("PolyMesh")

  }

  def main(args: Array[String]): Unit = {
    sphereMeshTest()
  }

  /**
   * Only triangles and quads are handled; any other point count throws.
   */
  def isInside(p: Point[_2D], points: IndexedSeq[Point[_2D]]): Boolean = {
   points.length match {
     case 3 => inTriangle(p, points(0), points(1), points(2))
     case 4 => inQuad(p, points(0), points(1), points(2), points(3))
     case _ => throw new Exception(s"unknown number of points, n=${points.length}")
   }
  }

  /**
   * The edge vectors run backwards (a - b and so on), so this accepts the opposite winding to
   * inTriangleLeftCCW, and boundary points count as inside.
   */
  def inTriangle(p: Point[_2D], a: Point[_2D], b: Point[_2D], c: Point[_2D]): Boolean = {

    // @formatter:off
    val xf = p.x
    val yf = p.y
    ((a.x - b.x) * (yf - a.y)) - ((a.y - b.y) * (xf - a.x)) >= 0 &&
    ((b.x - c.x) * (yf - b.y)) - ((b.y - c.y) * (xf - b.x)) >= 0 &&
    ((c.x - a.x) * (yf - c.y)) - ((c.y - a.y) * (xf - c.x)) >= 0
    // @formatter:on
  }

  def inQuad(p: Point[_2D], p1: Point[_2D], p2: Point[_2D], p3: Point[_2D], p4: Point[_2D]): Boolean = {
    // The quad is split along the diagonal p2–p4 into two triangles that keep its winding, so this
    // matches the quad only when it is convex.
    inTriangle(p, p1, p2, p4) || inTriangle(p, p2, p3, p4)
  }

  def makeSphereMesh(r: Double, numInclination: Int, numAzimuth: Int): PolyMesh[_3D] = {
    import Utilities._
    val thetas = linSpace(0, Math.PI, numInclination)
    // The azimuths stop one step short of 2π, and the modulo in the face loop closes each ring
    // without a repeated seam column.
    val phis = linSpace(0, 2*Math.PI*(1 - 1.0/numAzimuth), numAzimuth)

    println("theta=" + thetas.map(t => 180 * t / Math.PI))
    println("phi=" + phis.map(t => 180 * t / Math.PI))

    // Index 0 is the north pole, then the rings follow row by row, and the last index is the south
    // pole. With 10 by 10, ptIndex(1, 0) = 1, ptIndex(8, 9) = 80 and the south pole is 81, which
    // fits the 82-slot array.
    def ptIndex(thetaIn: Int, phiIn: Int): Int = {
      if(thetaIn == 0) 0
      else if(thetaIn < thetas.length - 1) (thetaIn - 1)*phis.length + phiIn + 1
      else (thetas.length - 2)*phis.length + 1
    }

    val faces = new ArrayBuffer[PolyFace](numAzimuth*numInclination)
    // define points
    val points = Array.ofDim[Point[_3D]](numAzimuth*(numInclination-2) + 2)
    // Each pole is stored once, at azimuth 0, and every pole face refers to that single point.
    points(ptIndex(0, 0)) = Point.fromSpherical(r, thetas(0), phis(0))
    for(ti <- 1 until thetas.length-1){
      for(pi <- phis.indices){
        points(ptIndex(ti, pi)) = Point.fromSpherical(r, thetas(ti), phis(pi))
      }
    }
    points(ptIndex(thetas.length-1, 0)) = Point.fromSpherical(r, thetas.last, phis(0))

    for(ti <- 0 until thetas.length-1){
      for(pi <- phis.indices){
        // The first row fans triangles from the north pole to ring 1 and the last row fans them to
        // the south pole. Rows in between join two neighbouring rings with quads.
        val f = if(ti == 0) {
          Triangle(0, ptIndex(1, pi), ptIndex(1, (pi+1)%phis.length)) // north pole triangles
        } else if(ti < thetas.length - 2) {
          Quad(
            ptIndex(ti, pi),
            ptIndex(ti+1, pi),
            ptIndex(ti+1, (pi+1)%phis.length),
            ptIndex(ti, (pi+1)%phis.length)
          ) // ordinary quads
        } else {
          Triangle(ptIndex(ti, pi), ptIndex(ti+1, 0), ptIndex(ti, (pi+1)%phis.length)) // south pole triangles
        }
        faces += f
      }
    }

    PolyMesh3D(points, FaceList(faces))
  }

}
