/*
 * Loads a tiny hand-written HDF5 morphable model and checks instances, coefficient projection,
 * landmark lookup, the expression model and a scalismo reader against values traced by hand. The
 * model metrics are then checked on a directly built two-part model. writeModel must run before
 * any load, because the file exists only once it has been written.
 */
package faces.momo

import java.io.File

import breeze.linalg.{DenseMatrix, DenseVector}
import io.jhdf.HdfFile
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.Point
import scalismo.mesh.{TriangleCell, TriangleList, TriangleMesh3D}

object MoMoTest {
  /** Writes a tiny model in the `.h5` layout: one triangle, shape rank 2, color and expression rank 1. */
  def writeModel(file: File): Unit = {
    val h5 = HdfFile.write(file.toPath)
    def part(name: String, mean: Array[Double], basis: Array[Array[Double]], variance: Array[Double]): Unit = {
      val g = h5.putGroup(name)
      g.putDataset("mean", mean)
      g.putDataset("pcaBasis", basis)
      g.putDataset("pcaVariance", variance)
    }
    // unit(i, rank) is a 9 x rank basis whose column c has a single 1 at row i + c. For example,
    // unit(0, 2) moves x and then y of vertex 0, unit(3, 1) moves red of vertex 1, and unit(8, 1)
    // moves z of vertex 2.
    val unit = (i: Int, rank: Int) => Array.tabulate(9, rank)((r, c) => if (r == i + c) 1.0 else 0.0)
    part("shape", Array(0.0, 0, 0, 1, 0, 0, 0, 1, 0), unit(0, 2), Array(4.0, 1.0))
    part("color", Array.fill(9)(0.5), unit(3, 1), Array(0.01))
    part("expression", Array.fill(9)(0.0), unit(8, 1), Array(9.0))
    h5.putGroup("reference").putDataset("triangles", Array(Array(0, 1, 2)))
    val lm = h5.putGroup("landmarks")
    lm.putDataset("names", Array("tip"))
    lm.putDataset("points", Array(Array(0.9, 0.1, 0.0)))
    h5.close()
  }
}

class MoMoTest {

  @Test def loadsModelAndInstancesAreMeanPlusScaledBasis(): Unit = {
    val file = File.createTempFile("momo", ".h5")
    MoMoTest.writeModel(file)
    val model = MoMo.load(file).get

    val c = MoMoCoefficients(DenseVector(0.5, -1.0), DenseVector(2.0))
    val inst = model.instance(c)
    // shape: mean + e0 * 2 * 0.5 + e1 * 1 * -1, color: 0.5 + e3 * 0.1 * 2
    assertEquals(Point(1.0, -1.0, 0.0), inst.shape.pointSet.point(0))
    assertEquals(Point(1.0, 0.0, 0.0), inst.shape.pointSet.point(1))
    // Red of vertex 1 is 0.5 + 0.1 * 2 = 0.7; green has no basis column and stays 0.5.
    assertEquals(0.7, inst.color.pointData(1).r, 1e-12)
    assertEquals(0.5, inst.color.pointData(1).g, 1e-12)
    assertEquals(model.referenceMesh.triangulation, inst.shape.triangulation)
    // projection recovers the coefficients; fewer coefficients are truncated, not an error
    val back = model.coefficients(inst)
    assertEquals(0.5, back.shape(0), 1e-12)
    assertEquals(2.0, back.color(0), 1e-12)
    // A single shape coefficient still moves x by 2 * 0.5 = 1 and leaves y at 0, and an empty
    // colour vector is accepted.
    assertEquals(Point(1.0, 0.0, 0.0), model.instance(MoMoCoefficients(DenseVector(0.5), DenseVector.zeros[Double](0))).shape.pointSet.point(0))
    // The landmark at (0.9, 0.1, 0) is expected at vertex 1, the reference vertex nearest to it.
    assertEquals(Some(scalismo.common.PointId(1)), model.landmarkPointId("tip"))

    val express = MoMoExpress.load(file).get
    val e = express.instance(MoMoExpressCoefficients(DenseVector(0.0, 0.0), DenseVector(0.0), DenseVector(1.0)))
    // Variance 9 gives standard deviation 3, so coefficient 1 lifts vertex 2 from (0,1,0) to z =
    // 3.
    assertEquals(Point(0.0, 1.0, 3.0), e.shape.pointSet.point(2))

    // the stand-in shape model reads the same file
    val ssm = scalismo.io.StatismoIO.readStatismoMeshModel(file).get
    // The shape part read by scalismo must give the same points for the same coefficients (0.5,
    // -1).
    assertEquals(inst.shape.pointSet.pointSequence, ssm.instance(DenseVector(0.5, -1.0)).pointSet.pointSequence)
    file.delete()
  }

  @Test def metricsOfTheModelsOwnInstancesAreZero(): Unit = {
    // One basis column with unit variance, moving only the x of vertex 0.
    val basis = DenseMatrix.tabulate(9, 1)((r, _) => if (r == 0) 1.0 else 0.0)
    val part = PCAModel(DenseVector(0.0, 0, 0, 1, 0, 0, 0, 1, 0), basis, DenseVector(1.0))
    val ref = TriangleMesh3D(IndexedSeq(Point(0, 0, 0), Point(1, 0, 0), Point(0, 1, 0)), TriangleList(IndexedSeq(TriangleCell(0, 1, 2))))
    // Colour reuses the shape part's basis and variance and differs only in its mean of 0.5.
    val model = MoMo(ref, part, part.copy(mean = DenseVector.fill(9)(0.5)), Map.empty)
    val set = Seq(model.instance(MoMoCoefficients(DenseVector(1.0), DenseVector(-1.0))))
    // Instances of the model lie in its span, so their generalization error is zero.
    assertEquals(0.0, ModelMetrics.shapeGeneralization(model, set), 1e-12)
    assertEquals(0.0, ModelMetrics.colorGeneralization(model, set), 1e-12)
    // a one-point shape difference of |x| spread over 3 vertices
    val sample = model.sample(new scala.util.Random(3))
    val expected = math.abs(sample.shape.pointSet.point(0).x - 1.0) / 3
    // Both the sample above and the metric use Random seeded with 3, so the metric draws the same
    // sample as the one used to compute expected.
    assertEquals(expected, ModelMetrics.shapeSpecificity(model, set, 1)(new scala.util.Random(3)), 1e-12)
  }
}
