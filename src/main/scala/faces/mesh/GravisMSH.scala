package faces.mesh

import faces.color.RGBA
import faces.image.PixelImage
import scalismo.common.PointId
import scalismo.geometry.{Point, Vector, _2D, _3D}
import scalismo.mesh._

/** The contents of a Gravis `.msh` mesh. */
object GravisMSH {

  /** A material; triangles using it take their colour from its texture, if it has one. */
  case class MSHMaterial(name: String, texture: Option[PixelImage[RGBA]])

  /**
    * Vertices, normals, colours and texture coordinates, each a list of its own; per triangle, the indices of its
    * three corners in each list (`tvi` vertices, `tni` normals, `tci` colours, `tti` texture coordinates; empty where
    * the mesh has no such values) and its material (`tmi`, empty without materials).
    */
  case class MSHMesh(vertex: IndexedSeq[Point[_3D]],
                     normal: IndexedSeq[Vector[_3D]],
                     color: IndexedSeq[RGBA],
                     textureCoordinates: IndexedSeq[Point[_2D]],
                     materials: IndexedSeq[MSHMaterial],
                     tvi: IndexedSeq[(Int, Int, Int)],
                     tni: IndexedSeq[(Int, Int, Int)],
                     tci: IndexedSeq[(Int, Int, Int)],
                     tti: IndexedSeq[(Int, Int, Int)],
                     tmi: IndexedSeq[Int]) {

    lazy val triangulation: TriangleList = TriangleList(tvi.map { case (a, b, c) => TriangleCell(PointId(a), PointId(b), PointId(c)) })

    lazy val triangleMesh: TriangleMesh3D = TriangleMesh3D(vertex, triangulation)

    def getVertexColor(): Option[MeshSurfaceProperty[RGBA]] =
      if (tci.isEmpty) None else Some(VertexPropertyPerTriangle(triangulation, tci, color))

    /** The vertex colours, averaged per vertex where triangles give a vertex different colours. */
    def vertexColorMesh: Option[VertexColorMesh3D] = getVertexColor().map { c =>
      val perVertex = if (tci == tvi) SurfacePointProperty(triangulation, color) else SurfacePointProperty.averagedPointProperty(triangulation, c)
      VertexColorMesh3D(triangleMesh, perVertex)
    }

    lazy val textureMapping: MeshSurfaceProperty[Point[_2D]] = VertexPropertyPerTriangle(triangulation, tti, textureCoordinates)

    /** The texture of the mesh's only textured material; A is the texel type, RGBA for textures read from files. */
    def getSingleTextureColor[A](): Option[TextureMappedProperty[A]] = materials.flatMap(_.texture) match {
      case Seq(texture) if tti.nonEmpty =>
        Some(TextureMappedProperty(triangulation, textureMapping, texture, RGBA.RGBAOperations).asInstanceOf[TextureMappedProperty[A]])
      case _ => None
    }

    /** The colour from the triangles' material textures; triangles whose material has no texture get `default`. */
    def getTextureColor(default: RGBA): Option[MeshSurfaceProperty[RGBA]] =
      if (tti.isEmpty || tmi.isEmpty || !materials.exists(_.texture.isDefined)) None
      else Some(new IndirectProperty(triangulation, tmi, materials.map { m =>
        m.texture.map(t => TextureMappedProperty(triangulation, textureMapping, t, RGBA.RGBAOperations)).getOrElse(ConstantProperty(triangulation, default))
      }))
  }

  object MSHMesh {
    /**
      * MSH mesh of a triangle mesh with optional colour and normals. Colours from textures (a TextureMappedProperty
      * or an IndirectProperty of them) become materials with texture coordinates; per-vertex values are kept per
      * vertex; any other property is stored by its values at the triangle corners.
      */
    def fromTriangleMesh3D(mesh: TriangleMesh3D, color: Option[MeshSurfaceProperty[RGBA]], normals: Option[MeshSurfaceProperty[Vector[_3D]]]): MSHMesh = {
      val tvi = mesh.triangulation.triangles.map(t => (t.ptId1.id, t.ptId2.id, t.ptId3.id))
      val none = (IndexedSeq.empty, IndexedSeq.empty)

      def indexed[A](p: MeshSurfaceProperty[A]): (IndexedSeq[A], IndexedSeq[(Int, Int, Int)]) = p match {
        case s: SurfacePointProperty[A] => (s.pointData, tvi)
        case v: VertexPropertyPerTriangle[A] => (v.vertexData, v.triangleVertexIndex)
        case _ =>
          val values = mesh.triangulation.triangleIds.flatMap(t => (0 until 3).map(i => p(t, BarycentricCoordinates.canonical(i))))
          (values, tvi.indices.map(t => (3 * t, 3 * t + 1, 3 * t + 2)))
      }

      // textures with the per-triangle texture in use
      val textures: Option[(IndexedSeq[TextureMappedProperty[RGBA]], IndexedSeq[Int])] = color match {
        case Some(t: TextureMappedProperty[RGBA@unchecked]) => Some((IndexedSeq(t), tvi.map(_ => 0)))
        case Some(i: IndirectProperty[RGBA@unchecked]) if i.properties.forall(_.isInstanceOf[TextureMappedProperty[_]]) =>
          Some((i.properties.map(_.asInstanceOf[TextureMappedProperty[RGBA]]), i.index))
        case _ => None
      }

      val (colors, tci) = if (textures.isDefined) none else color.map(c => indexed(c)).getOrElse(none)
      val (normalData, tni) = normals.map(n => indexed(n)).getOrElse(none)
      val (texCoords, tti, materials, tmi) = textures match {
        case Some((texs, index)) =>
          val mapping = if (texs.forall(_.textureMapping eq texs.head.textureMapping)) texs.head.textureMapping
          else new MeshSurfaceProperty[Point[_2D]] {
            override def triangulation: TriangleList = mesh.triangulation
            override def onSurface(t: TriangleId, bcc: BarycentricCoordinates): Point[_2D] = texs(index(t.id)).textureMapping(t, bcc)
          }
          val (uv, ti) = indexed(mapping)
          (uv, ti, texs.zipWithIndex.map { case (t, i) => MSHMaterial(s"material$i", Some(t.texture)) }, index)
        case None => (IndexedSeq.empty, IndexedSeq.empty, IndexedSeq.empty, IndexedSeq.empty)
      }
      MSHMesh(mesh.pointSet.pointSequence, normalData, colors, texCoords, materials, tvi, tni, tci, tti, tmi)
    }
  }
}
