/*
 * Loads two face models, each both as a MoMo and as a scalismo shape model from the same file, and
 * one test set read twice, as vertex-colored .msh.gz meshes and as .vtk meshes, then prints
 * specificity and generalization for each model. The scalismo metrics cover shape only, while the
 * MoMo metrics report shape and color separately. Every load ends in .get, so a missing or
 * unreadable file aborts the run before any metric is printed.
 */
package faces.apps

import java.io.File

import faces.mesh.GravisMeshIO
import faces.momo.MoMo
import scalismo.statisticalmodel.dataset.DataCollection

/**
 * Compare metrics of model2012 and model2015(1)
 */
object ModelMetrics {

  def main(args: Array[String]) {
    // Must run before any scalismo IO below, which needs its native libraries initialized.
    scalismo.initialize()

    println("load model2012")
    val model2012 = MoMo.load(new File("/export/faces/model/model2012.2/statismo-0.9/model2012-face12-l7-rms.h5")).get

    println("load model2015")
    val model2015 = MoMo.load(new File("/export/faces/model/model2015.1/model2015-1_l7_face12_rms.h5")).get

    println("load testset")
    val testFiles = new File("/home/jdoe/work/bfm_testset_current_registration/face12vtc/").listFiles().filter(_.getName.endsWith(".msh.gz"))
    // Each test mesh must carry vertex colors, or the second .get throws.
    val testset = testFiles.map(file => GravisMeshIO.readMSHMesh(file).get.vertexColorMesh.get).toSeq

    println("load testset scalismo")
    val testsetScalismo = new File("/home/jdoe/work/bfm_testset_current_registration/face12vtc/").listFiles().filter(_.getName.endsWith(".vtk")).map(scalismo.io.MeshIO.readMesh(_).get)

    println("load model2012scalismo")
    // Reads only the "shape" group of the same file loaded above as a MoMo.
    val model2012scalismo = scalismo.io.StatismoIO.readStatismoMeshModel(new File("/export/faces/model/model2012.2/statismo-0.9/model2012-face12-l7-rms.h5"), "shape").get
    println("load model2015scalismo")
    val model2015scalismo = scalismo.io.StatismoIO.readStatismoMeshModel(new File("/export/faces/model/model2015.1/model2015-1_l7_face12_rms.h5"), "shape").get
    // fromMeshSequence pairs the collection with per-mesh errors, and ._1.get throws if no
    // collection could be built. It is built once against the 2012 reference mesh and used for
    // both generalization calls.
    val dcScalismo = DataCollection.fromMeshSequence(model2012scalismo.referenceMesh, testsetScalismo)._1.get

    println("model2012")
    println("=========")
    println("ScalismoSpecificity" + scalismo.statisticalmodel.dataset.ModelMetrics.specificity(model2012scalismo, testsetScalismo, 100))
    println("ScalismoGeneralization" + scalismo.statisticalmodel.dataset.ModelMetrics.generalization(model2012scalismo, dcScalismo))
    println("ShapeSpecificity" + faces.momo.ModelMetrics.shapeSpecificity(model2012, testset, 100))
    println("ShapeGeneralization" + faces.momo.ModelMetrics.shapeGeneralization(model2012, testset))
    println("ColorSpecificity" + faces.momo.ModelMetrics.colorSpecificity(model2012, testset, 100))
    println("ColorGeneralization" + faces.momo.ModelMetrics.colorGeneralization(model2012, testset))

    println("")
    println("model2015")
    println("=========")
    println("ScalismoSpecificity" + scalismo.statisticalmodel.dataset.ModelMetrics.specificity(model2015scalismo, testsetScalismo, 100))
    println("ScalismoGeneralization" + scalismo.statisticalmodel.dataset.ModelMetrics.generalization(model2015scalismo, dcScalismo))
    println("ShapeSpecificity" + faces.momo.ModelMetrics.shapeSpecificity(model2015, testset, 100))
    println("ShapeGeneralization" + faces.momo.ModelMetrics.shapeGeneralization(model2015, testset))
    println("ColorSpecificity" + faces.momo.ModelMetrics.colorSpecificity(model2015, testset, 100))
    println("ColorGeneralization" + faces.momo.ModelMetrics.colorGeneralization(model2015, testset))
  }

}
