package faces.parameters

import faces.color.RGBA
import faces.image.PixelImage
import faces.mesh.VertexColorMesh3D
import faces.render.{PixelShader, TriangleRenderer, ZBuffer}
import scalismo.geometry.{Vector, _3D}
import scalismo.mesh.{MeshSurfaceProperty, TriangleMesh3D}

/** Renders meshes into images as a [[RenderParameter]] describes. */
object ParametricRenderer {

  /** Image of a mesh with surface colors and normals, lit and projected by the parameters, over `clearColor`. */
  def renderParameterMesh(parameter: RenderParameter,
                          mesh: TriangleMesh3D,
                          color: MeshSurfaceProperty[RGBA],
                          normals: MeshSurfaceProperty[_ <: Vector[_3D]],
                          clearColor: RGBA = RGBA.BlackTransparent): PixelImage[RGBA] = {
    val shader = parameter.shader(mesh, color, normals)
    TriangleRenderer.renderMesh(mesh, shader.pointShader, shader.pixelShader, parameter.zbuffer(clearColor)).toImage
  }

  /** Image of a mesh with vertex colors and its vertex normals, over transparent black. */
  def renderParameterVertexColorMesh(parameter: RenderParameter, mesh: VertexColorMesh3D): PixelImage[RGBA] =
    renderParameterMesh(parameter, mesh.shape, mesh.color, mesh.shape.vertexNormals)

  /** Image of a surface property (unlit): its value where the mesh is seen, None elsewhere. */
  def renderPropertyImage[A](parameter: RenderParameter, mesh: TriangleMesh3D, property: MeshSurfaceProperty[A]): PixelImage[Option[A]] =
    TriangleRenderer.renderMesh[Option[A]](mesh, parameter.pointShader, PixelShader[Option[A]]((t, bcc) => Some(property(t, bcc))),
      ZBuffer[Option[A]](parameter.image.width, parameter.image.height, None)).toImage
}
