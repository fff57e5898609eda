package faces.mesh

import faces.color.RGBA
import scalismo.geometry.{Vector, _3D}
import scalismo.mesh.{MeshSurfaceProperty, SurfacePointProperty, TriangleMesh3D}

/** Mesh with one colour per vertex. */
case class VertexColorMesh3D(shape: TriangleMesh3D, color: SurfacePointProperty[RGBA])

/** Mesh with a colour on its surface. */
case class ColorMesh3D(shape: TriangleMesh3D, color: MeshSurfaceProperty[RGBA])

/** Mesh with a colour and a normal on its surface. */
case class ColorNormalMesh3D(shape: TriangleMesh3D, color: MeshSurfaceProperty[RGBA], normal: MeshSurfaceProperty[Vector[_3D]])
