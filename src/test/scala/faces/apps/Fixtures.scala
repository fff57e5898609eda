package faces.apps

import java.io.{ByteArrayOutputStream, File, PrintStream}

import faces.color.RGBA
import faces.image.{PixelImage, PixelImageDomain, PixelImageIO}
import faces.landmarks.{TLMSLandmark2D, TLMSLandmarksIO}
import faces.mesh.{GravisMSH, GravisMeshIO, TextureMappedProperty}
import faces.momo.MoMoExpress
import faces.parameters.io.RenderParametersIO
import faces.parameters.{MoMoExpressInstance, MoMoInstance, Pose, RenderParameter}
import faces.sampling.face.MoMoExpressRenderer
import io.jhdf.HdfFile
import org.junit.Assert.{assertEquals, assertTrue}
import scalismo.common.PointId
import scalismo.geometry.{Point, Vector3D, _2D, _3D}
import scalismo.mesh.{SurfacePointProperty, TriangleCell, TriangleList, TriangleMesh3D}

/** Tiny inputs for the program tests, written at the absolute paths the programs read. */
object Fixtures {
  val (nt, np) = (6, 12)
  private def id(i: Int, j: Int) = PointId(i * np + j % np)

  /** A sphere of radius 60 (rows i from top to bottom, columns j around the y axis); its front faces +z. */
  val points: IndexedSeq[Point[_3D]] = for (i <- 0 to nt; j <- 0 until np; (t, p) = (math.Pi * i / nt, 2 * math.Pi * j / np))
    yield Point(60 * math.sin(t) * math.cos(p), 60 * math.cos(t), 60 * math.sin(t) * math.sin(p))
  val triangulation = TriangleList(for (i <- 0 until nt; j <- 0 until np; t <- Seq(
    TriangleCell(id(i, j), id(i + 1, j + 1), id(i + 1, j)), TriangleCell(id(i, j), id(i, j + 1), id(i + 1, j + 1)))) yield t)
  val mesh = TriangleMesh3D(points, triangulation)

  /** The landmarks the programs use, on the sphere's front. */
  val landmarks: Map[String, Point[_3D]] = Map("left.eye.corner_outer" -> id(2, 2), "right.eye.corner_outer" -> id(2, 4),
    "left.lips.corner" -> id(4, 2), "right.lips.corner" -> id(4, 4), "center.nose.tip" -> id(3, 3)).mapValues(i => points(i.id))

  def file(path: String): File = { val f = new File(path); f.getAbsoluteFile.getParentFile.mkdirs(); f }

  /** A model in the `.h5` layout: shape rank 2 (shift along x, stretch along y), colour rank 1, expression rank 1. */
  def model(path: String, triangles: TriangleList = triangulation): File = {
    val f = file(path)
    val h5 = HdfFile.write(f.toPath)
    val n = points.size
    def part(name: String, mean: Seq[Double], basis: (Int, Int) => Double, rank: Int): Unit = {
      val g = h5.putGroup(name)
      g.putDataset("mean", mean.toArray)
      g.putDataset("pcaBasis", Array.tabulate(3 * n, rank)(basis))
      g.putDataset("pcaVariance", Array.fill(rank)(25.0))
    }
    val norm = 1.0 / math.sqrt(n)
    part("shape", points.flatMap(p => Seq(p.x, p.y, p.z)), (r, c) => if (c == 0 && r % 3 == 0) norm
      else if (c == 1 && r % 3 == 1) points(r / 3).y / math.sqrt(points.map(p => p.y * p.y).sum) else 0.0, 2)
    part("color", points.flatMap(p => Seq(0.6 + p.x / 200, 0.5 + p.y / 200, 0.4)), (r, _) => if (r % 3 == 0) norm / 100 else 0.0, 1)
    part("expression", Seq.fill(3 * n)(0.0), (r, _) => if (r % 3 == 2) norm else 0.0, 1)
    h5.putGroup("reference").putDataset("triangles", triangles.triangles.map(t => Array(t.ptId1.id, t.ptId2.id, t.ptId3.id)).toArray)
    val lm = h5.putGroup("landmarks")
    lm.putDataset("names", landmarks.keys.toArray)
    lm.putDataset("points", landmarks.values.map(p => Array(p.x, p.y, p.z)).toArray)
    h5.close()
    f
  }

  /** Render parameters of a `width` x `height` image showing the model, with a MoMoExpressInstance or MoMoInstance. */
  def parameters(width: Int = 40, height: Int = 40, expression: Boolean = true): RenderParameter =
    RenderParameter.defaultSquare.adaptToImageSize(PixelImageDomain(width, height)).copy(renderObject =
      if (expression) MoMoExpressInstance(IndexedSeq(0.5, -0.5), IndexedSeq(0.5), IndexedSeq(0.0), "model.h5")
      else MoMoInstance(IndexedSeq(0.5, -0.5), IndexedSeq(0.5), "model.h5"))

  def rps(path: String, parameter: RenderParameter = parameters()): File = { val f = file(path); RenderParametersIO.toFile(parameter, f).get; f }

  /** The model (read from `modelPath`) rendered with `parameter`: a target image for the fits. */
  def target(path: String, modelPath: String, parameter: RenderParameter = parameters()): File = {
    image(path, MoMoExpressRenderer(MoMoExpress.load(new File(modelPath)).get, RGBA(0.2, 0.3, 0.4, 1.0)).renderImage(parameter))
  }

  def image(path: String, img: PixelImage[RGBA] = PixelImage(24, 16, (x, y) => RGBA(x / 24.0, y / 16.0, 0.5, 1.0))): File = {
    val f = file(path); PixelImageIO.write(img, f).get; f
  }

  /** The model landmarks as seen with `parameter`, in a `.tlms` file. */
  def tlms(path: String, parameter: RenderParameter = parameters()): File = {
    val f = file(path)
    TLMSLandmarksIO.write2D(landmarks.toSeq.map { case (name, p) =>
      val s = parameter.renderTransform(p); TLMSLandmark2D(name, Point(s.x, s.y), visible = true) }, f).get
    f
  }

  /** The sphere with vertex colours, normals and a texture, as a `.msh.gz` file. */
  def msh(path: String, uvScale: Double = 1.0): File = {
    val f = file(path)
    val uv = SurfacePointProperty[Point[_2D]](triangulation, (0 to nt).flatMap(i => (0 until np).map(j => Point(uvScale * j / (np - 1.0), 1.0 - uvScale * i / nt))))
    val texture = TextureMappedProperty(triangulation, uv, PixelImage(8, 8, (x, y) => RGBA(x / 8.0, y / 8.0, 0.5, 1.0)))
    val colored = GravisMSH.MSHMesh.fromTriangleMesh3D(mesh, Some(SurfacePointProperty(triangulation, points.map(p => RGBA(0.5 + p.x / 150, 0.5, 0.5, 1.0)))), Some(mesh.vertexNormals))
    val textured = GravisMSH.MSHMesh.fromTriangleMesh3D(mesh, Some(texture), None)
    GravisMeshIO.write(colored.copy(textureCoordinates = textured.textureCoordinates, tti = textured.tti, materials = textured.materials, tmi = textured.tmi), f).get
    f
  }

  /** The sphere as a legacy ASCII `.vtk` polydata file. */
  def vtk(path: String): File = {
    val (f, ts) = (file(path), triangulation.triangles)
    java.nio.file.Files.write(f.toPath, (s"# vtk DataFile Version 3.0\nsphere\nASCII\nDATASET POLYDATA\nPOINTS ${points.size} double\n" +
      points.map(p => s"${p.x} ${p.y} ${p.z}\n").mkString + s"POLYGONS ${ts.size} ${4 * ts.size}\n" +
      ts.map(t => s"3 ${t.ptId1.id} ${t.ptId2.id} ${t.ptId3.id}\n").mkString).getBytes)
    f
  }

  /** The pose of the fit targets: larger, turned, and shifted (its centre lies 5.4 px off the fits' start). */
  val fitPose = Pose(1.5, Vector3D(30.0, -20.0, -1000.0), 0.0, 0.3, 0.0)

  /**
   * Inputs of a fit: the model pair (2015.1 expression or 2012.2 neutral models; the fitted one at `modelPath` if
   * given), the reference meshes (texture in a small corner), the target the model renders with `fitPose` at `image`,
   * its landmarks at `lms`.
   */
  def fitInputs(image: String, lms: String, expression: Boolean = true, modelPath: String = ""): Unit = {
    val dir = "/export/faces/model/"
    val (fitted, reco) =
      if (expression) ("model2015.1/model/model2015-1_l7_face12_nomouth_pca.h5",
        "model2015.1/reconstructive/model2015-1_l7_face12_nomouth_to_bfm_l7_rms.h5")
      else ("model2012.2/statismo-0.9/model2012-face12-l7-rms.h5",
        "model2012.2/statismo-0.9/model2012-reconstructive-face12-l7-to-bfm-l7-pca.h5")
    val m = if (modelPath.isEmpty) dir + fitted else modelPath
    model(m); model(dir + reco)
    for (n <- Seq("face12", "bfm_pascaltex")) msh(dir + s"model2012.2/reference/mean2012_l7_$n.msh.gz", uvScale = 0.02)
    val p = parameters(expression = expression).copy(pose = fitPose)
    target(image, m, p); tlms(lms, p)
  }

  /** Checks a fit's output in `dir`: fitter-lminit.png and `files` exist; fit `best` finds the target's centre. */
  def assertFit(dir: String, best: String, files: String*): Unit = {
    for (f <- "fitter-lminit.png" +: files) assertTrue(f, new File(dir, f).exists)
    val o = Point(0.0, 0.0, 0.0)
    val fit = RenderParametersIO.fromFile(new File(dir, best)).get.renderTransform(o)
    val want = parameters().copy(pose = fitPose).renderTransform(o)
    assertEquals(0.0, math.hypot(fit.x - want.x, fit.y - want.y), 2.0)
  }

  /** Runs `body` and returns what it printed. */
  def output(body: => Unit): String = {
    val buffer = new ByteArrayOutputStream()
    Console.withOut(new PrintStream(buffer, true))(body)
    buffer.toString
  }
}
