/*
 * Renders looping animations of statistical mesh models. For each model it draws n random
 * standard-normal coefficient vectors and appends the first one again. It then blends linearly
 * between consecutive vectors and writes each blended model instance as a numbered PNG frame. The
 * frame counter is local to each animateModel call, so each model's frames are numbered from zero.
 */
package faces.apps

import java.io.File

import breeze.linalg.DenseVector
import breeze.stats.distributions.Gaussian
import faces.color.RGBA
import faces.image.{PixelImage, PixelImageConversion, PixelImageIO}
import faces.parameters.io.RenderParametersIO
import faces.parameters.{ParametricRenderer, RenderParameter}
import scalismo.geometry._
import scalismo.io.StatismoIO
import scalismo.mesh.{ConstantProperty, TriangleMesh3D}
import scalismo.statisticalmodel.StatisticalMeshModel

object ModelAnimations {

  def main(args: Array[String]): Unit = {
    scalismo.initialize()

    val n = 7

    def renderSample(sample: TriangleMesh3D, textureColor: ConstantProperty[RGBA], renderParameter: RenderParameter): PixelImage[RGBA] = {

      // Shadows the outer n with the point count, as a Double so the centroid division below is
      // not integer division.
      val n: Double = sample.pointSet.points.size
      // centroid of the mesh points
      val center: Point3D = sample.pointSet.points.map(p => p: Point3D).foldLeft(Point3D(0, 0, 0))((a, b) => a + b.toVector).map(_ / n)
      // Shifts every point by the centroid so the mesh is centred at the origin before rendering,
      // keeping the original triangulation.
      val mesh = TriangleMesh3D(sample.pointSet.points.map(p => p: Point3D).map(p => (p - center).toPoint).toIndexedSeq, sample.triangulation)

      ParametricRenderer.renderParameterMesh(
        renderParameter,
        mesh,
        textureColor,
        mesh.vertexNormals.map(v => v: Vector3D),
        RGBA.BlackTransparent
      )
    }

    def randomCoeff(n: Int): DenseVector[Double] = {
      val data = for (i <- 0 until n) yield {
        Gaussian(0, 1).draw()
      }
      DenseVector(data.toArray)
    }

    def animateModel(
      model: StatisticalMeshModel,
      n: Int,
      name: String,
      textureColor: ConstantProperty[RGBA],
      renderParameter: RenderParameter
    ): DenseVector[Double] = {

      var i = 0
      val samples_ = (0 until n).map(i => randomCoeff(model.rank))
      // Repeating the first vector closes the loop. With n = 7 there are 8 vectors, 7 segments and
      // 70 frames.
      val samples = samples_ :+ samples_(0)

      // Each segment returns its target, so the next segment starts where this one ended.
      samples.slice(1, samples.size).foldLeft(samples(0)) { case (cfrom, cto) =>
        val steps = 10
        for (k <- 0 until steps) {
          // k runs from 0 to 9, so blend never reaches 1.0. The target itself is rendered as the
          // first frame of the next segment.
          val blend = k * 1.0 / steps
          val a = (1.0 - blend) * cfrom
          val b = blend * cto
          val c = a + b

          val sample = model.instance(c)
          val image = renderSample(sample, textureColor, renderParameter)
          PixelImageIO.write(image, new File(s"/home/jdoe/tmp/${name}_${"%04d".format(i)}.png"))(PixelImageConversion.BufferedImageConverterRGBA)
          i = i + 1
        }
        cto
      }
    }

    def renderModel(name: String, modelFn: String, n: Int): DenseVector[Double] = {

      // `.get` throws if the model cannot be read.
      val model = StatismoIO.readStatismoMeshModel(new File(modelFn)).get

      val textureColor = ConstantProperty[RGBA](
        model.referenceMesh.triangulation,
        RGBA(0.6f, 0.2f, 0.2f)
      )

      // read-in render parameter file
      val renderParameter = RenderParametersIO.fromFile(new File("/home/jdoe/tmp/init_reduced.rps")).get

      animateModel(model, n, name, textureColor, renderParameter)
    }

    renderModel("augmented", "/home/jdoe/tmp/vortrag/FullaugmentedpcaModel.h5", n)
    renderModel("multiscale", "/home/jdoe/tmp/vortrag/VSD.eggeb1best2.26857.h5", n)
  }
}
