package faces.momo

import java.io.File

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.color.RGBA
import faces.mesh.VertexColorMesh3D
import io.jhdf.HdfFile
import scalismo.common.PointId
import scalismo.geometry.{Point, _3D}
import scalismo.mesh.{SurfacePointProperty, TriangleCell, TriangleList, TriangleMesh3D}

import scala.util.{Random, Try}

/**
 * Linear model part over per-vertex 3-vectors (x,y,z or r,g,b, interleaved):
 * `instance = mean + basis * (sqrt(variance) :* coefficients)`, the basis columns orthonormal.
 * Coefficients are in units of standard deviations; a shorter coefficient vector uses only the first
 * components (truncation), a longer one ignores the rest.
 */
case class PCAModel(mean: DenseVector[Double], basis: DenseMatrix[Double], variance: DenseVector[Double]) {
  require(basis.rows == mean.length && basis.cols == variance.length, "PCA model: inconsistent sizes")

  def rank: Int = variance.length

  private lazy val sdev = variance.map(math.sqrt)

  def instanceVector(coefficients: DenseVector[Double]): DenseVector[Double] = {
    val k = math.min(coefficients.length, rank)
    if (k == 0) mean.copy
    else mean + basis(::, 0 until k) * (sdev(0 until k) :* coefficients(0 until k))
  }

  /** Least-squares coefficients of a data vector (orthogonal projection onto the basis). */
  def coefficients(data: DenseVector[Double]): DenseVector[Double] =
    (basis.t * (data - mean)) :/ sdev.map(s => if (s > 0) s else 1.0)
}

/** Morphable model: shape and color PCA over the vertices of one reference mesh, with named landmarks on it. */
case class MoMo(referenceMesh: TriangleMesh3D, shape: PCAModel, color: PCAModel, landmarks: Map[String, Point[_3D]]) {
  require(shape.mean.length == 3 * referenceMesh.pointSet.numberOfPoints && color.mean.length == shape.mean.length,
    "MoMo: model size does not match the reference mesh")

  def mean: VertexColorMesh3D = instance(MoMoCoefficients(DenseVector.zeros[Double](0), DenseVector.zeros[Double](0)))

  def instance(coefficients: MoMoCoefficients): VertexColorMesh3D =
    mesh(shape.instanceVector(coefficients.shape), color.instanceVector(coefficients.color))

  /** Random instance, all coefficients standard normal. */
  def sample(implicit rnd: Random): VertexColorMesh3D = instance(MoMoCoefficients(
    DenseVector.fill(shape.rank)(rnd.nextGaussian()), DenseVector.fill(color.rank)(rnd.nextGaussian())))

  /** Coefficients of the model instance closest to a mesh in correspondence with the reference. */
  def coefficients(mesh: VertexColorMesh3D): MoMoCoefficients = {
    val s = DenseVector(mesh.shape.pointSet.pointSequence.flatMap(p => Seq(p.x, p.y, p.z)).toArray)
    val c = DenseVector(mesh.color.pointData.flatMap(c => Seq(c.r, c.g, c.b)).toArray)
    MoMoCoefficients(shape.coefficients(s), color.coefficients(c))
  }

  /** The reference vertex nearest to a landmark, which follows the landmark in every instance. */
  def landmarkPointId(id: String): Option[PointId] = landmarks.get(id).map { lm =>
    val pts = referenceMesh.pointSet.pointSequence
    PointId(pts.indices.minBy(i => (pts(i) - lm).norm2))
  }

  private[momo] def mesh(shapeVec: DenseVector[Double], colorVec: DenseVector[Double]): VertexColorMesh3D = {
    val n = referenceMesh.pointSet.numberOfPoints
    val points = IndexedSeq.tabulate(n)(i => Point(shapeVec(3 * i), shapeVec(3 * i + 1), shapeVec(3 * i + 2)))
    val colors = IndexedSeq.tabulate(n)(i => RGBA(colorVec(3 * i), colorVec(3 * i + 1), colorVec(3 * i + 2), 1.0))
    VertexColorMesh3D(TriangleMesh3D(points, referenceMesh.triangulation), SurfacePointProperty(referenceMesh.triangulation, colors))
  }
}

object MoMo {
  /** Reads a model from an `.h5` file: groups `shape` and `color`, `reference/triangles`, optional `landmarks`. */
  def load(file: File): Try[MoMo] = MoMoH5.read(file)(MoMoH5.readMoMo)
}

/** Shape and color coefficients of a [[MoMo]] instance. */
case class MoMoCoefficients(shape: DenseVector[Double], color: DenseVector[Double]) {
  def *(f: Double): MoMoCoefficients = MoMoCoefficients(shape * f, color * f)
}

object MoMoCoefficients {
  def apply(shape: IndexedSeq[Double], color: IndexedSeq[Double]): MoMoCoefficients =
    MoMoCoefficients(DenseVector(shape.toArray), DenseVector(color.toArray))
}

/**
 * Reads the `.h5` model layout (as the stand-in `scalismo.io.StatismoIO` does):
 * `<part>/mean` (3N), `<part>/pcaBasis` (3N x r), `<part>/pcaVariance` (r) for the parts `shape`, `color`,
 * `expression`; `reference/triangles` (M x 3 vertex indices); `landmarks/names` (L strings), `landmarks/points` (L x 3).
 */
private[momo] object MoMoH5 {

  def read[A](file: File)(f: HdfFile => A): Try[A] = Try {
    val h5 = new HdfFile(file)
    try f(h5) finally h5.close()
  }

  def readMoMo(h5: HdfFile): MoMo = {
    val tri = matrix(h5, "reference/triangles")
    val triangulation = TriangleList((0 until tri.rows).map(i => TriangleCell(PointId(tri(i, 0).toInt), PointId(tri(i, 1).toInt), PointId(tri(i, 2).toInt))))
    val shape = readPCA(h5, "shape")
    val n = shape.mean.length / 3
    val reference = TriangleMesh3D(IndexedSeq.tabulate(n)(i => Point(shape.mean(3 * i), shape.mean(3 * i + 1), shape.mean(3 * i + 2))), triangulation)
    val landmarks = if (!h5.getChildren.containsKey("landmarks")) Map.empty[String, Point[_3D]] else {
      val names = h5.getDatasetByPath("landmarks/names").getDataFlat.asInstanceOf[Array[String]]
      val pts = matrix(h5, "landmarks/points")
      names.indices.map(i => names(i) -> Point(pts(i, 0), pts(i, 1), pts(i, 2))).toMap
    }
    MoMo(reference, shape, readPCA(h5, "color"), landmarks)
  }

  def readPCA(h5: HdfFile, part: String): PCAModel =
    PCAModel(DenseVector(values(h5, s"$part/mean")), matrix(h5, s"$part/pcaBasis"), DenseVector(values(h5, s"$part/pcaVariance")))

  /** A 2-D dataset, row-major in the file. */
  def matrix(h5: HdfFile, path: String): DenseMatrix[Double] = {
    val dims = h5.getDatasetByPath(path).getDimensions
    val cols = if (dims.length > 1) dims(1) else 1
    new DenseMatrix(cols, dims(0), values(h5, path)).t.copy
  }

  def values(h5: HdfFile, path: String): Array[Double] = h5.getDatasetByPath(path).getDataFlat match {
    case a: Array[Double] => a
    case a: Array[Float] => a.map(_.toDouble)
    case a: Array[Int] => a.map(_.toDouble)
    case a: Array[Long] => a.map(_.toDouble)
    case other => throw new IllegalArgumentException(s"$path: unsupported data type ${other.getClass}")
  }
}
