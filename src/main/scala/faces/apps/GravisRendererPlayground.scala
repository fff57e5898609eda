/*
 * Loads a vertex-colored face mesh, poses it at Pose.away1m with a yaw of pi/1.5, and renders it
 * into a z-buffer, skipping triangles that the clipping or backface-culling filter rejects. The
 * image is then shown in a new window.
 */
package faces.apps

import java.io.File

import faces.color.RGBA
import faces.parameters.{Pose, RenderParameter}
import faces.gui.{ImagePanel, GUIBlock}
import faces.mesh.GravisMeshIO
import faces.render.{TriangleRenderer, TriangleFilters}
import scalismo.geometry.{Vector3D, Point3D}
import GUIBlock._

/**
 * Renders a face mesh with backface culling and clipping triangle filters into a z-buffer.
 */
object GravisRendererPlayground {

  def main(args: Array[String]) {

    val meshFile = new File("/export/faces/model/model2015.1/reference/mean2012_l7_bfm.msh.gz")
    // Each .get throws when reading fails or no vertex-color mesh is present, which ends the
    // program.
    val mshMesh = GravisMeshIO.readMSHMesh(meshFile).get
    val mesh = mshMesh.vertexColorMesh.get

    val parameter = RenderParameter.default
    val p = parameter.copy(pose = Pose.away1m.copy(yaw = math.Pi/1.5))

    val ps = p.shader(mesh.shape, mesh.color, mesh.shape.vertexNormals)

    // The filters are built on this world-space copy, while rendering uses the original shape with
    // the shader's transforms.
    val worldMesh = mesh.shape.transform(ps.modelTransform(_))

    val bfCulling = TriangleFilters.backfaceCullingFilter(worldMesh, Point3D.origin)
    val clip = TriangleFilters.clippingFilter(worldMesh, Point3D.origin, Vector3D.unitY)

    val buffer = p.zbuffer(RGBA.BlackTransparent)

    // A triangle is drawn only when both filters accept it.
    TriangleRenderer.renderMesh(mesh.shape, t => clip(t) && bfCulling(t), ps.pointShader, ps.screenTransform, ps.pixelShader, buffer)

    // Converting to RGB drops alpha, so untouched background pixels show as black.
    val t = ImagePanel(buffer.toImage.map(_.toRGB))

    t.displayInNewFrame("Triangle Filter")

  }

  private def trFilter(triangleId: Int): Boolean = {
    true
  }

}
