// Stand-in for the outside scalismo library (not available here): reading shape models from .h5 files, written from its callers.
package scalismo.io

import java.io.File

import breeze.linalg.{DenseMatrix, DenseVector}
import io.jhdf.HdfFile
import scalismo.common.PointId
import scalismo.geometry.Point
import scalismo.mesh.{TriangleCell, TriangleList, TriangleMesh3D}
import scalismo.statisticalmodel.StatisticalMeshModel

import scala.util.Try

object StatismoIO {

  /**
   * Reads the model part `modelPath` of an `.h5` model file in the layout that `faces.momo.MoMo.load` reads:
   * `<modelPath>/mean` (3N), `<modelPath>/pcaBasis` (3N x r), `<modelPath>/pcaVariance` (r) and
   * `reference/triangles` (M x 3). The reference mesh is the mean of the `shape` part.
   */
  def readStatismoMeshModel(file: File, modelPath: String = "shape"): Try[StatisticalMeshModel] = Try {
    val h5 = new HdfFile(file)
    try {
      def values(path: String): Array[Double] = h5.getDatasetByPath(path).getDataFlat match {
        case a: Array[Double] => a
        case a: Array[Float] => a.map(_.toDouble)
        case a: Array[Int] => a.map(_.toDouble)
        case a: Array[Long] => a.map(_.toDouble)
        case other => throw new IllegalArgumentException(s"$path: unsupported data type ${other.getClass}")
      }
      def matrix(path: String): DenseMatrix[Double] = {
        val dims = h5.getDatasetByPath(path).getDimensions
        new DenseMatrix(if (dims.length > 1) dims(1) else 1, dims(0), values(path)).t.copy
      }
      val tri = matrix("reference/triangles")
      val triangulation = TriangleList((0 until tri.rows).map(i => TriangleCell(PointId(tri(i, 0).toInt), PointId(tri(i, 1).toInt), PointId(tri(i, 2).toInt))))
      val ref = values("shape/mean")
      val reference = TriangleMesh3D(IndexedSeq.tabulate(ref.length / 3)(i => Point(ref(3 * i), ref(3 * i + 1), ref(3 * i + 2))), triangulation)
      StatisticalMeshModel(reference, DenseVector(values(s"$modelPath/mean")), matrix(s"$modelPath/pcaBasis"), DenseVector(values(s"$modelPath/pcaVariance")))
    } finally h5.close()
  }
}
