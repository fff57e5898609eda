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

object PolyMeshDev {

  def sphereMeshTest(): Unit = {
    val mesh = makeSphereMesh(1.0, 10, 10).asInstanceOf[PolyMesh3D]
    println(mesh)

    val tMesh = mesh.toTriangleMesh3D
    val qMesh = PolyMesh3D.fromTriangleMesh(tMesh).asInstanceOf[PolyMesh3D]

    new PolyMeshProperty[RGB] with MeshSurfaceProperty[RGB] {
      override def onSurface(faceId: Int, bcc: PolyBCC): RGB = {
        val p = qMesh.surface(faceId, bcc)
        val v = p.y
        if (v > 0.0) RGB(0.0, v, 0.0) else RGB(-v, 0.0, 0.0)
      }

      // qMesh was built from tMesh, so triangle ids equal its face ids and a, b, c follow the
      // face's vertex order.
      override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): RGB = {
        // we just call the polygon interpolation, but given the BCC of a triangle
        onSurface(triangleId.id, new PolyBCC(IndexedSeq(bcc.a, bcc.b, bcc.c).toArray))
      }
      override def triangulation: TriangleList = tMesh.triangulation
    }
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

    val ps = new FrustumPinholeProjection(frustum).pointShader(new Translation3D(scalismo.geometry.Vector(0, 0, -10)))
    val wt = new WindowTransform(w, h)
    println(s"P: (0, 0, 0) -> ${ps(Point(0,0,0))} -> ${wt(ps(Point(0,0,0)))}")
    println(s"P: (1, 0, 0) -> ${ps(Point(1,0,0))} -> ${wt(ps(Point(1,0,0)))}")
    println(s"P: (0, 1, 0) -> ${ps(Point(0,1,0))} -> ${wt(ps(Point(0,1,0)))}")
    println(s"P: (1, 1, -1) -> ${ps(Point(1,1,-1))} -> ${wt(ps(Point(1,1,-1)))}")

    val normals = mesh.cellNormals
    val l = Vector(0.5, 0.0, 1).normalize
    val pixelShader = (fId: Int, bcc: PolyBCC) => {
      val n = normals(fId, bcc)
      RGB( max(n dot l, 0.0) ) x vertexColor(fId, bcc)
    }
    val image = Utilities.time("poly renderer"){
      PolygonRenderer.renderMesh(mesh, (p:Point[_3D]) => ps(p), pixelShader, ZBuffer[RGB](w, h)(RGB.Black)).toImage
    }
    val normalsT = tMesh.cellNormals
    val pixelShaderT = (tId: TriangleId, bcc: BarycentricCoordinates) => {
      val n = normalsT(tId, bcc)
      RGB( max(n dot l, 0.0) ) x vertexColorT(tId, bcc)
    }
    val tImage = Utilities.time("triangle renderer"){
      TriangleRenderer.renderMesh(tMesh, ps, PixelShader(pixelShaderT), ZBuffer[RGB](w, h)(RGB.Black)).toImage
    }
    GUIBlock.shelf(Seq(new ImagePanel[RGB](w, h, image), new ImagePanel[RGB](w, h, tImage))).displayInNewFrame("SphereMesh")

    // Face 19 is the last quad of the first ring. tMesh keeps faces 0–9 as triangles 0–9 and turns
    // quad k into triangles 10+2(k-10) and 11+2(k-10). Triangle 29 is therefore the (p2, p3, p4)
    // half of quad 19, and qMesh shares tMesh's order.
    val nm = mesh.cellNormals(19, PolyBCC.mid(mesh.faceList.face(19).numberOfPoints))
    val nq = qMesh.cellNormals(29, PolyBCC.mid(3))
    val nt = tMesh.cellNormals(TriangleId(29), BarycentricCoordinates.center)

    println("normals:")
    println(s"nq=$nq, n dot l=${nq dot l}")
    println(s"nm=$nm, n dot l=${nm dot l}")
    println(s"nt=$nt, n dot l=${nt dot l}")
  }

  /**
   * Accepts p when it lies left of or on every edge a→b→c, i.e. triangles counterclockwise in y-up
   * axes; the other winding is rejected.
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
   * Same left-of-every-edge rule for any convex polygon, stopping at the first failing edge. An
   * empty list returns true.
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
    // Scaled to 512 the quad is (0,0), (51.2,460.8), (460.8,460.8), (460.8,51.2). That is
    // clockwise in y-up axes, the winding inTriangle accepts.
    val points = IndexedSeq(Point(0.0, 0.0), Point(0.1, 0.9), Point(0.9, 0.9), Point(0.9, 0.1)).map(p => Point(p.x * w, p.y * h))

    val qFL = FaceList(IndexedSeq(
      Quad(0, 1, 2, 3)
    ))
    val qMesh = PolyMesh2D(points, qFL)

    // Same diagonal as inQuad and toTriangleMesh, so the two images differ only in how colors are
    // interpolated inside the quad.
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
    for(x <- 0 until w){
      for(y <- 0 until h){
        // Every face is tested for every pixel; on a shared edge the later face overwrites the
        // earlier one.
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
   * Only triangles and quads are supported; any other vertex count throws.
   */
  def isInside(p: Point[_2D], points: IndexedSeq[Point[_2D]]): Boolean = {
   points.length match {
     case 3 => inTriangle(p, points(0), points(1), points(2))
     case 4 => inQuad(p, points(0), points(1), points(2), points(3))
     case _ => throw new Exception(s"unknown number of points, n=${points.length}")
   }
  }

  /**
   * Edges run reversed (a - b), so unlike inTriangleLeftCCW this accepts triangles wound clockwise
   * in y-up axes. Points on an edge count as inside.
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

  /**
   * Splits along the diagonal p2–p4, the same split toTriangleMesh uses, so the quad must be wound
   * the way inTriangle expects.
   */
  def inQuad(p: Point[_2D], p1: Point[_2D], p2: Point[_2D], p3: Point[_2D], p4: Point[_2D]): Boolean = {
    inTriangle(p, p1, p2, p4) || inTriangle(p, p2, p3, p4)
  }

  /**
   * Each pole is a single point: index 0 is north and the last index is south. Ring ti (1 ≤ ti ≤
   * numInclination-2) holds indices (ti-1)*numAzimuth+1 to ti*numAzimuth. With 10 and 10 that
   * gives 82 points and 90 faces: 0–9 are north triangles, 10–79 quads, and 80–89 south triangles.
   */
  def makeSphereMesh(r: Double, numInclination: Int, numAzimuth: Int): PolyMesh[_3D] = {
    import Utilities._
    val thetas = linSpace(0, Math.PI, numInclination)
    // phi stops short of 2π so no column repeats the first; faces close the ring with (pi+1) %
    // phis.length instead.
    val phis = linSpace(0, 2*Math.PI*(1 - 1.0/numAzimuth), numAzimuth)

    println("theta=" + thetas.map(t => 180 * t / Math.PI))
    println("phi=" + phis.map(t => 180 * t / Math.PI))

    // phiIn is ignored at both poles, which is why south triangles can pass ptIndex(ti+1, 0).
    def ptIndex(thetaIn: Int, phiIn: Int): Int = {
      if(thetaIn == 0) 0
      else if(thetaIn < thetas.length - 1) (thetaIn - 1)*phis.length + phiIn + 1
      else (thetas.length - 2)*phis.length + 1
    }

    // This is only an initial capacity; the mesh ends up with numAzimuth*(numInclination-1) faces.
    val faces = new ArrayBuffer[PolyFace](numAzimuth*numInclination)
    // define points
    val points = Array.ofDim[Point[_3D]](numAzimuth*(numInclination-2) + 2)
    points(ptIndex(0, 0)) = Point.fromSpherical(r, thetas(0), phis(0))
    for(ti <- 1 until thetas.length-1){
      for(pi <- phis.indices){
        points(ptIndex(ti, pi)) = Point.fromSpherical(r, thetas(ti), phis(pi))
      }
    }
    points(ptIndex(thetas.length-1, 0)) = Point.fromSpherical(r, thetas.last, phis(0))

    for(ti <- 0 until thetas.length-1){
      for(pi <- phis.indices){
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

// Faces ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
trait PolyFace {
  val pointIds: Array[Int]
  def numberOfPoints: Int = pointIds.length

  def containsPoint(pointId: Int): Boolean = pointIds.contains(pointId)

  def canEqual(other: Any): Boolean
  /**
   * Arrays compare by reference, so pointIds are compared element by element, and canEqual keeps
   * different face kinds apart. Vertex order matters: Triangle(0,1,2) is not equal to
   * Triangle(1,2,0).
   */
  override def equals(other: Any): Boolean = canEqual(other) && (other match {
    case that: PolyFace => pointIds.deep == that.pointIds.deep
    case _ => false
  })
}
case class Line(p1: Int, p2: Int) extends PolyFace {
  override val pointIds: Array[Int] = Array(p1, p2)
  override val numberOfPoints: Int = 2
  override def canEqual(other: Any): Boolean = other.isInstanceOf[Line]
}
case class Triangle(p1: Int, p2: Int, p3: Int) extends PolyFace {
  override val pointIds: Array[Int] = Array(p1, p2, p3)
  override val numberOfPoints: Int = 3
  override def canEqual(other: Any): Boolean = other.isInstanceOf[Triangle]
}
case class Quad(p1: Int, p2: Int, p3: Int, p4: Int) extends PolyFace {
  override val pointIds: Array[Int] = Array(p1, p2, p3, p4)
  override val numberOfPoints: Int = 4
  override def canEqual(other: Any): Boolean = other.isInstanceOf[Quad]
}

case class FaceList(faces: IndexedSeq[PolyFace]) {
  val length = faces.length
  /**
   * Spans the lowest to the highest referenced id, which may include ids no face uses. It is lazy,
   * so an empty list only throws when this is read.
   */
  lazy val pointIds: Range = extractRange
  val faceIds: Range = faces.indices
  def face(id: Int): PolyFace = faces(id)
  private def extractRange: Range = {
    val allPointIds = faces.flatMap(f => f.pointIds)
    val min = allPointIds.min
    val max = allPointIds.max
    min to max
  }
}

// Meshes //////////////////////////////////////////////////////////////////////////////////////////////////////////////
trait PolyMesh[D <: scalismo.geometry.Dim] {
  def faceList: FaceList
  def domain: UnstructuredPointsDomain[D]
  def pointsInCell(faceId: Int): IndexedSeq[Point[D]]
  def surface: PolyMeshProperty[Point[D]]
  /**
   * Each quad (p1,p2,p3,p4) becomes (p1,p2,p4) and (p2,p3,p4), keeping its winding, and a Line
   * throws. Every quad shifts the ids of the triangles that follow.
   */
  def toTriangleMesh(implicit nDSpace: NDSpace[D], tMeshCreate: TriangleMesh.Create[D], upDomainCreate: CreateUnstructuredPointsDomain[D]): TriangleMesh[D] = {
    val triangles = faceList.faces.flatMap {
      case Triangle(p1, p2, p3) => IndexedSeq(TriangleCell(p1, p2, p3))
      case Quad(p1, p2, p3, p4) => IndexedSeq(TriangleCell(p1, p2, p4), TriangleCell(p2, p3, p4))
      case other => throw new Exception("Mesh contains unknown polygon")
    }
    TriangleMesh(domain.points.toArray, TriangleList(triangles))
  }
}
object PolyMesh {
  trait Create[D <: scalismo.geometry.Dim] {
    def apply(points: IndexedSeq[Point[D]], faceList: FaceList): PolyMesh[D]
  }

  implicit object Create2D extends Create[scalismo.geometry._2D] {
    override def apply(points: IndexedSeq[Point[scalismo.geometry._2D]], faceList: FaceList): PolyMesh[scalismo.geometry._2D] = PolyMesh2D(points, faceList)
  }

  implicit object Create3D extends Create[scalismo.geometry._3D] {
    override def apply(points: IndexedSeq[Point[scalismo.geometry._3D]], faceList: FaceList): PolyMesh[scalismo.geometry._3D] = PolyMesh3D(points, faceList)
  }

  def apply[D <: scalismo.geometry.Dim](points: IndexedSeq[Point[D]], faceList: FaceList)(implicit builder: Create[D]): PolyMesh[D] = {
    builder.apply(points, faceList)
  }

}

// 3D //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
case class PolyMesh3D(points: IndexedSeq[Point[scalismo.geometry._3D]], override val faceList: FaceList) extends PolyMesh[scalismo.geometry._3D] {
  override val domain = UnstructuredPointsDomain(points)
  override def pointsInCell(faceId: Int): IndexedSeq[Point[_3D]] = {
    faceList.face(faceId).pointIds.map(idx => points(idx))
  }
  def cellNormals: PolyMeshProperty[Vector[_3D]] = {
    // The parallel map keeps index order, so entry fId is the normal of face fId. It is recomputed
    // on every call.
    val cellNormals = faceList.faceIds.par.map(fId => computeCellNormal(faceList.face(fId))).toIndexedSeq
    CellProperty(faceList, cellNormals)
  }

  override def surface: PolyMeshProperty[Point[_3D]] = PointProperty[Point[_3D]](faceList, points)

  def computeCellNormal(cell: PolyFace): Vector[_3D] = {
    cell match {
      case Triangle(p1, p2, p3) => {
        val u = points(p2) - points(p1)
        val v = points(p3) - points(p1)
        u.crossproduct(v).normalize
      }
      case Quad(p1, p2, p3, p4) => {
        // TODO check whether the mesh is non-planar
        // quad normal is just the cross product of its diagonals
        val u = points(p3) - points(p1)
        val v = points(p4) - points(p2)
        u.crossproduct(v).normalize
      }
      case _ =>  throw new Exception("Unknown polygon cell, do not know how to calculate normal")
    }
  }

  def toTriangleMesh3D: TriangleMesh3D = {
    val triangles = faceList.faces.flatMap {
      case Triangle(p1, p2, p3) => IndexedSeq(TriangleCell(p1, p2, p3))
      case Quad(p1, p2, p3, p4) => IndexedSeq(TriangleCell(p1, p2, p4), TriangleCell(p2, p3, p4))
      case other => throw new Exception("Mesh contains unknown polygon")
    }
    TriangleMesh3D(domain.points.toIndexedSeq, TriangleList(triangles))
  }
}

object PolyMesh3D {
  /**
   * Each triangle keeps its id as face id. The result is built by Create3D but typed
   * PolyMesh[_3D], so callers cast it to PolyMesh3D.
   */
  def fromTriangleMesh(mesh: TriangleMesh3D): PolyMesh[_3D] = {
    val faceList = mesh.triangles.map(t => Triangle(t.ptId1.id, t.ptId2.id, t.ptId3.id))
    PolyMesh(mesh.pointSet.points.toIndexedSeq, FaceList(faceList))
  }
}

// 2D //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
case class PolyMesh2D(points: IndexedSeq[Point[scalismo.geometry._2D]], override val faceList: FaceList) extends PolyMesh[scalismo.geometry._2D] {
  override val domain = UnstructuredPointsDomain(points)
  override def surface: PolyMeshProperty[Point[scalismo.geometry._2D]] = PointProperty(faceList, points)
  override def pointsInCell(faceId: Int): IndexedSeq[Point[_2D]] = faceList.face(faceId).pointIds.map(idx => points(idx))
}

// properties //////////////////////////////////////////////////////////////////////////////////////////////////////////

case class PolyBCC(values: Array[Double]) {
  val length = values.length
  /**
   * A zero sum gives NaN or infinite entries.
   */
  def normalized: PolyBCC = {
    val s = values.sum
    PolyBCC(values.map(v => v/s))
  }
  /**
   * Keeps a running weighted mean: after step i, mix holds the mean of values 0..i and f is their
   * total weight, so f/sum is the share of the values already mixed. For weights (0.5, 0.25, 0.25)
   * the fractions are 0.5/0.75 and then 0.75/1.0. Only ratios matter, so the weights need not sum
   * to one. If all weights are zero the result is property(0), and an empty property throws.
   */
  def interpolate[A](property: IndexedSeq[A])(implicit int: Interpolator[A]): A = {
    require(property.length == length, s"cannot interpolate wrong number of values, |bcc|=${length}, |values|=${property.length}")
    var mix = property(0)
    var f = values(0)
    var i = 1
    while(i < this.length){
      val sum = f + values(i)
      if(sum > 0.0){
        // we use the previous fraction as alpha (1-alpha, alpha), which means
        // we can accumulate the upper part
        mix = int.blend(mix, property(i), f/sum)
      }
      f = sum
      i += 1
    }
    mix
  }

  override def toString(): String = "PolyBCC(" + values.mkString(", ") + ")"
}

object PolyBCC {
  /**
   * All entries are zero except vertexIndex. A negative index passes the require and fails at the
   * array write.
   */
  def canonical(vertexIndex: Int, length: Int): PolyBCC = {
    require(vertexIndex < length, "no vertex id for this length")
    val bcc = Array.ofDim[Double](length)
    bcc(vertexIndex) = 1.0
    PolyBCC(bcc)
  }
  /**
   * Equal weights 1/length; mid(4) gives 0.25 each, the mean of the vertices' values.
   */
  def mid(length: Int): PolyBCC = {
    val mid = Array.fill(length)(1.0/length)
    PolyBCC(mid)
  }

  /**
   * Positive when a, b, c run counterclockwise in y-up axes; (0,0), (1,0), (0,1) gives 0.5.
   */
  @inline def signedTriangleArea2D(a: Point[_2D], b: Point[_2D], c: Point[_2D]): Double = {
    0.5*((b.x-a.x)*(c.y-a.y) - (b.y-a.y)*(c.x-a.x))
  }
  @inline def triangleArea3D(a: Point[_3D], b: Point[_3D], c: Point[_3D]): Double = {
    0.5*((b-a).crossproduct(c-a).norm)
  }

  /**
   * Wachspress-style weights. For vertex i, take the corner triangle (i-1, i, i+1) and multiply
   * its area by the areas of p with every edge not touching i. internalAreas(j) is p with edge
   * (j-1, j), so the loop skips j = i and j = i+1. The absolute values remove the dependence on
   * winding, but the weights only make sense for a point inside a convex polygon. For a triangle
   * this reduces to ordinary barycentric coordinates. If p sits on vertex i, every other weight
   * has a zero factor, so the result is canonical for i.
   */
  def pointInPolyFace2DGenericArea(point: Point[_2D], vertices: IndexedSeq[Point[_2D]]): PolyBCC = {
    val n = vertices.length
    val bcc = Array.ofDim[Double](n)
    // precompute all the sub-areas
    val triangleAreas = Array.tabulate(n)(i => abs(signedTriangleArea2D(vertices.apply((i-1+n)%n), vertices(i), vertices.apply((i+1)%n))))
    val internalAreas = Array.tabulate(n)(i => abs(signedTriangleArea2D(vertices.apply((i-1+n)%n), vertices(i), point)))

    // calculate the weight for each vertex of the polygon
    for(i <- 0 until vertices.length) {
      val prev = (i-1+n)%n
      // we do not use the three neighbours, since we already have the three triangle areas
      // thus, the product only goes from i+2 to i-2 (which is i-1+n)
      var prodInternalAreas = 1.0
      var j = i+2
      while(j < n+i) {
        prodInternalAreas *= internalAreas(j % n)
        j += 1
      }
      bcc(i) = triangleAreas(i) * prodInternalAreas
    }
    PolyBCC(bcc).normalized
  }

  def pointInPolyFace2D(point: Point[_2D], vertices: IndexedSeq[Point[_2D]]): PolyBCC = {
    vertices.length match {
      case 3 => pointInTriangle2D(point, vertices(0), vertices(1), vertices(2))
      case other => pointInPolyFace2DGenericArea(point, vertices)
    }
  }

  /**
   * Each row is twice the signed area of p with the edge opposite that vertex. Dividing by their
   * sum (twice the triangle's area) gives barycentric coordinates for either winding. A degenerate
   * triangle has sum zero and yields non-finite values.
   */
  def pointInTriangle2D(point: Point[_2D], v1: Point[_2D], v2: Point[_2D], v3: Point[_2D]): PolyBCC = {
    val x = point.x
    val y = point.y
    val x1 = v1.x
    val y1 = v1.y
    val x2 = v2.x
    val y2 = v2.y
    val x3 = v3.x
    val y3 = v3.y

    // line coefficients for v1 -> v2 -> v3 -> v1
    val A1 = y2 - y3
    val A2 = y3 - y1
    val A3 = y1 - y2
    val B1 = x3 - x2
    val B2 = x1 - x3
    val B3 = x2 - x1
    val C1 = x2 * y3 - x3 * y2
    val C2 = x3 * y1 - x1 * y3
    val C3 = x1 * y2 - x2 * y1

    PolyBCC(Array(
      A1 * x + B1 * y + C1,
      A2 * x + B2 * y + C2,
      A3 * x + B3 * y + C3
    )).normalized
  }
}

/** abstract, integrated property */
trait PolyMeshProperty[A] {
  def onSurface(faceId: Int, bcc: PolyBCC): A
  def apply(faceId: Int, bcc: PolyBCC) = onSurface(faceId, bcc)

}

/**
 * pointValues is indexed by point id; values are taken in the face's vertex order to line up with
 * the bcc entries.
 */
case class PointProperty[A](faceList: FaceList, pointValues: IndexedSeq[A])(implicit int: Interpolator[A]) extends PolyMeshProperty[A] {
  override def onSurface(faceId: Int, bcc: PolyBCC): A = {
    val f = faceList.face(faceId)
    val values = f.pointIds.map(pointValues)
    bcc.interpolate(values)
  }
}

/**
 * Constant per face; bcc is ignored.
 */
case class CellProperty[A](faceList: FaceList, cellValues: IndexedSeq[A]) extends PolyMeshProperty[A] {
  override def onSurface(faceId: Int, bcc: PolyBCC): A = {
    cellValues(faceId)
  }
}


// renderers ///////////////////////////////////////////////////////////////////////////////////////////////////////////

object PolygonRenderer {

  /**
   * Each vertex is projected into window coordinates once, and every face that uses it reuses the
   * result.
   */
  def renderMesh[A](mesh: PolyMesh3D, pointShader: Point[_3D] => Point[_3D], pixelShader: (Int, PolyBCC) => A, buffer: RenderBuffer[A]): RenderBuffer[A] = {
    val screenTrafo = new WindowTransform(buffer.width, buffer.height)

    // first transform the points
    val points = Array.ofDim[Point[_3D]](mesh.domain.numberOfPoints)
    for(pId <- mesh.domain.pointIds){
      points(pId.id) = screenTrafo(pointShader(mesh.domain.point(pId)))
    }

    for(fid <- mesh.faceList.faceIds){
      val f = mesh.faceList.face(fid)
      val pointsImg = f.pointIds.map(points)
      // rasterize the polygon in image coordinates
      rasterPolygon(fid, pointsImg, pointShader, pixelShader, buffer)
    }

    buffer
  }

  def rasterPolygon[A](faceId: Int, points: IndexedSeq[Point[_3D]], pointShader: Point[_3D] => Point[_3D], pixelShader: (Int, PolyBCC) => A, buffer: RenderBuffer[A]): Unit = {
    val n = points.size
    // calculate bounding box X and Y of the polygon
    val minX = points.foldLeft(Double.PositiveInfinity)( (m, p) => min(m, p.x) ).toInt
    val maxX = points.foldLeft(Double.NegativeInfinity)( (m, p) => max(m, p.x) ).toInt
    val minY = points.foldLeft(Double.PositiveInfinity)( (m, p) => min(m, p.y) ).toInt
    val maxY = points.foldLeft(Double.NegativeInfinity)( (m, p) => max(m, p.y) ).toInt

    // project to xy plane, because we rasterize in 2D
    val points2D = points.map(p => Point(p.x, p.y))
    val zValues = points.map(p => p.z) // save z Value for interpolation

    for(y <- minY to maxY) {
      for(x <- minX to maxX) {
        // check if pixel is in poly (we assume a convex poly)
        def inPoly: Boolean = {
          var i = 0
          var left = true
          while (i < points.size && left) {
            val next = (i + 1) % n
            left = left && (((points(next).x - points(i).x) * (y - points(i).y)) - ((points(next).y - points(i).y) * (x - points(i).x)) >= 0.0)
            i += 1
          }
          left
        }

        // Every edge must have the pixel on its left or on it in window coordinates, so polygons
        // of the opposite winding are never filled.
        if (inPoly) {
          if(buffer.isDefinedAt(x, y)){
            // The weights come from the pixel's window position, so z and the shader's attributes
            // vary linearly in screen space.
            val screenBCC = PolyBCC.pointInPolyFace2D(Point(x, y), points2D)
            //TODO figure out why the z-buffer needs the height - y to work
            val z = screenBCC.interpolate(zValues)
            buffer.update(x, buffer.height-y, z, pixelShader(faceId, screenBCC))
          }
        }
        // otherwise we just continue - we don't draw anything
      }
    }
  }
}
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

// Homogoneous vector types
case class HomVector3D(x: Double, y: Double, z: Double, w: Double) {
  /**
   * w = 0 marks a direction (see the Vector overloads); toVector divides by w, so it only makes
   * sense for points.
   */
  def toVector = Vector(x/w, y/w, z/w)
  def toBreezeVector = breeze.linalg.DenseVector(x, y, z, w)
}
object HomVector3D {
  def apply(point: Point[_3D]): HomVector3D = HomVector3D(point.x, point.y, point.z, 1)
  def apply(point: Vector[_3D]): HomVector3D = HomVector3D(point.x, point.y, point.z, 0)
  def fromBreezeVector(v: breeze.linalg.DenseVector[Double]): HomVector3D = {
    require(v.length == 4, "invalid dimensionality")
    HomVector3D(v(0), v(1), v(2), v(3))
  }
}
case class HomVector2D(x: Double, y: Double, w: Double) {
  def toVector = Vector(x / w, y / w)
  def toBreezeVector = breeze.linalg.DenseVector(x, y, w)
}
object HomVector2D {
  def apply(point: Point[_2D]): HomVector2D = HomVector2D(point.x, point.y, 1.0)
  def apply(point: Vector[_2D]): HomVector2D = HomVector2D(point.x, point.y, 0.0)
  def fromBreezeVector(v: breeze.linalg.DenseVector[Double]): HomVector2D = {
    require(v.length == 3, "invalid dimensionality")
    HomVector2D(v(0), v(1), v(2))
  }
}
