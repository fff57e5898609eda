/*
 * Computes a per-vertex 3D embedding of a triangle mesh from pairwise vertex weights or distances,
 * and turns an embedding into UV texture coordinates. Each embedding builds a matrix from the
 * function, takes three eigenvector columns, and makes row i into the point for vertex i in a
 * SurfacePointProperty. The UV step keeps only x and y, scales them into the image domain's pixel
 * extent, and then converts them to UV.
 */
package faces.mesh

import faces.numerics.ArnoldiSymmetricEigenSolver
import faces.numerics.ArnoldiSymmetricEigenSolver.EigenvaluesFirst
import scalismo.common.PointId
import scalismo.faces.image.PixelImageDomain
import scalismo.faces.mesh.{DiscreteLaplaceBeltrami, TextureMappedProperty}
import scalismo.geometry._
import scalismo.mesh.{SurfacePointProperty, TriangleList}

object MeshParametrisation {

  type WeightFunction = (PointId, PointId) => Double

  def laplacianEigenmap(triangulation: TriangleList, vertexWeightFun: WeightFunction, maxIterFactor: Int = 3): SurfacePointProperty[Point[_3D]] = {
    val C = DiscreteLaplaceBeltrami.laplaceBeltramiMatrix(triangulation, vertexWeightFun)

    // Caps the eigensolver's work by mesh size, e.g. 100 points with the default factor 3 allow
    // 300 iterations.
    val maxIter = triangulation.pointIds.length * maxIterFactor
    val tol = 1e-10
    // Asks for the four eigenpairs of smallest magnitude, one more than the three coordinates kept
    // below.
    val (_, eigenvectors) = ArnoldiSymmetricEigenSolver.symmetricEigs(v => {C * v}, C.cols, 4, EigenvaluesFirst.SmallestMagnitude, tol = tol, maxIter = maxIter)

    // the first eigenvector is skipped
    val embedding = IndexedSeq(eigenvectors(::,1), eigenvectors(::,2), eigenvectors(::,3))
    val embeddedValues = for (i <- 0 until C.rows) yield Point(embedding(0)(i).toFloat, embedding(1)(i), embedding(2)(i))
    new SurfacePointProperty(triangulation, embeddedValues)
  }

  def multiDimensionalScalingWithDistanceFunction(triangulation: TriangleList, vertexDistance: WeightFunction): SurfacePointProperty[Point[_3D]] = {
    val numberOfPoints = triangulation.pointIds.length

    // Adapts the Int-indexed distance that MDS expects to PointId, keeping three scaled
    // eigenvector columns.
    val mds = MultiDimensionalScaling((i,j) => vertexDistance(PointId(i), PointId(j)), numberOfPoints, 3)
    val embedding = IndexedSeq(mds(::,0), mds(::, 1), mds(::,2))
    val embeddedValues = for (i <- 0 until mds.rows) yield Point(embedding(0)(i).toFloat, embedding(1)(i), embedding(2)(i))

    new SurfacePointProperty(triangulation, embeddedValues)
  }

  def parametrisationUVNormalized(parametrisation: SurfacePointProperty[Point[_3D]], parametrisationDomain: PixelImageDomain, triangulation: TriangleList): SurfacePointProperty[Point[_2D]] = {

    def getMinMax(values: IndexedSeq[Point[_2D]]): (Double, Double, Double, Double) = {
      val lst = values.map(p => p.x)
      // max and min throw on an empty sequence, so the parametrisation needs at least one point.
      val maxx = lst.max
      val minx = lst.min
      val lstY = values.map(p => p.y)
      val maxy = lstY.max
      val miny = lstY.min
      (maxx, minx, maxy, miny)
    }

    def normalizeParametrisationToUV(embeddedValues: IndexedSeq[Point[_2D]], textureSize: PixelImageDomain): IndexedSeq[Point[_2D]] = {
      val (maxX, minX, maxY, minY) = getMinMax(embeddedValues)
      // One shared range for both axes keeps the aspect ratio, e.g. x in [0,2] and y in [1,3] give
      // min 0 and max 3, so with width 300, x=2 maps to 200.
      val max = math.max(maxX, maxY)
      val min = math.min(minX, minY)

      val w = textureSize.width
      val h = textureSize.height

      embeddedValues.map {
        p =>
          Point((p.x - min) / (max - min) * w, (p.y - min) / (max - min) * h)
      }
    }

    // The z coordinate is dropped here.
    val parametrisation2D = parametrisation.pointData.map(p3 => Point(p3.x, p3.y))
    val normalizedEmbedding = normalizeParametrisationToUV(parametrisation2D, parametrisationDomain)
    val w = parametrisationDomain.width
    val h = parametrisationDomain.height
    val uvValues = normalizedEmbedding.map(p => TextureMappedProperty.imageCoordinatesToUV(p, w, h) )
    new SurfacePointProperty(triangulation, uvValues)
  }

}
