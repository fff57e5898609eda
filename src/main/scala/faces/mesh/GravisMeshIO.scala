package faces.mesh

import java.io._
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

import faces.color.RGBA
import faces.image.PixelImage
import faces.mesh.GravisMSH.{MSHMaterial, MSHMesh}
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{MeshSurfaceProperty, TriangleMesh3D}

import scala.util.Try

/**
  * Reads and writes `.msh.gz` meshes: a gzip stream of big-endian binary data (java.io.DataOutput): the text
  * "GravisMSH" (writeUTF) and the format version 1 (int); then lists, each an int count followed by its items:
  * vertices (3 doubles), normals (3 doubles), colours (4 doubles r, g, b, a), texture coordinates (2 doubles u, v),
  * materials (name by writeUTF, a boolean for a texture and, with a texture, int width, int height and the
  * pixels row by row as 4 floats r, g, b, a), and the per-triangle index lists tvi, tni, tci, tti (3 ints per
  * triangle) and tmi (1 int per triangle).
  */
object GravisMeshIO {
  private val magic = "GravisMSH"
  private val version = 1

  def readMSHMesh(file: File): Try[MSHMesh] = Try {
    val in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))
    try {
      if (in.readUTF() != magic) throw new IOException(s"$file is not a Gravis msh file")
      val v = in.readInt()
      if (v != version) throw new IOException(s"$file: unsupported msh version $v")
      def list[A](item: => A): IndexedSeq[A] = IndexedSeq.fill(in.readInt())(item)
      def triple = (in.readInt(), in.readInt(), in.readInt())
      val vertex = list(Point(in.readDouble(), in.readDouble(), in.readDouble()))
      val normal = list(Vector(in.readDouble(), in.readDouble(), in.readDouble()))
      val color = list(RGBA(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble()))
      val texCoords = list(Point(in.readDouble(), in.readDouble()))
      val materials = list {
        val name = in.readUTF()
        val texture = if (in.readBoolean()) {
          val (w, h) = (in.readInt(), in.readInt())
          val pixels = Array.fill(w * h)(RGBA(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()))
          Some(PixelImage(w, h, (x: Int, y: Int) => pixels(x + y * w)))
        } else None
        MSHMaterial(name, texture)
      }
      MSHMesh(vertex, normal, color, texCoords, materials, list(triple), list(triple), list(triple), list(triple), list(in.readInt()))
    } finally in.close()
  }

  def write(mesh: MSHMesh, file: File): Try[Unit] = Try {
    val out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))
    try {
      out.writeUTF(magic)
      out.writeInt(version)
      def list[A](items: IndexedSeq[A])(write: A => Unit): Unit = {
        out.writeInt(items.size)
        items.foreach(write)
      }
      def doubles(ds: Double*): Unit = ds.foreach(out.writeDouble)
      def triples(ts: IndexedSeq[(Int, Int, Int)]): Unit = list(ts) { case (a, b, c) => out.writeInt(a); out.writeInt(b); out.writeInt(c) }
      list(mesh.vertex)(p => doubles(p.x, p.y, p.z))
      list(mesh.normal)(n => doubles(n.x, n.y, n.z))
      list(mesh.color)(c => doubles(c.r, c.g, c.b, c.a))
      list(mesh.textureCoordinates)(t => doubles(t.x, t.y))
      list(mesh.materials) { m =>
        out.writeUTF(m.name)
        out.writeBoolean(m.texture.isDefined)
        for (t <- m.texture) {
          out.writeInt(t.width)
          out.writeInt(t.height)
          for (y <- 0 until t.height; x <- 0 until t.width; c = t(x, y); v <- Seq(c.r, c.g, c.b, c.a)) out.writeFloat(v.toFloat)
        }
      }
      Seq(mesh.tvi, mesh.tni, mesh.tci, mesh.tti).foreach(triples)
      list(mesh.tmi)(out.writeInt)
    } finally out.close()
  }

  /** Writes a mesh with optional colour and normals (see `MSHMesh.fromTriangleMesh3D`). */
  def write(mesh: TriangleMesh3D, color: Option[MeshSurfaceProperty[RGBA]], normals: Option[MeshSurfaceProperty[Vector[_3D]]], file: File): Try[Unit] =
    write(MSHMesh.fromTriangleMesh3D(mesh, color, normals), file)
}
