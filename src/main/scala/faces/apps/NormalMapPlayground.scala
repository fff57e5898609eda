/*
 * Renders one face mesh twice, once with normals bent by a normal map derived from a hand-drawn
 * height map and once with its plain vertex normals, and writes both renderings as images. It also
 * writes the scaled height map and three normal textures as images. A reference mesh supplies the
 * texture mapping that places the height map and the rasterized normals on the subject's
 * triangles. main only calls play, and all input and output paths are fixed.
 */
package faces.apps

import java.io.File

import faces.color.ColorBlender.{fromColorSpace, point2DBlender}
import faces.color.ColorSpaceOperations.doubleColorSpace
import faces.color.{RGB, RGBA}
import faces.image.PixelImage
import faces.image.PixelImageConversion._
import faces.image.PixelImageIO
import faces.image.PixelImageDomain
import faces.mesh.GravisMeshIO
import faces.mesh.TextureMappedProperty
import faces.mesh.TextureMappedProperty.fromSurfaceProperty
import faces.parameters.ParametricRenderer
import faces.parameters.io.RenderParametersIO
import faces.utils.NormalMaps
import scalismo.geometry.{Vector, _3D}
import scalismo.geometry.Vector.parametricToConcrete3D

object NormalMapPlayground {

  def main(args: Array[String]): Unit = {

    play();

  }

  def play(): Unit = {
    // maps normal components from [-1, 1] to color range [0, 1]
    def vectorToRGB(v: Vector[_3D]): RGB = {
      if (v!=null) {
        // For example, the normal (0, 0, 1) becomes RGB(0.5, 0.5, 1.0), and a null vector becomes
        // black.
        return RGB(v.x, v.y, v.z).map(c => c / 2 + 0.5)
      }
      else return RGB.Black
    }

    val home = "/home/msmith"; val tmpinput = home + "/tmp/normalmaps/"; val tmpoutput = home + "/tmp/normalmaps/NormalMaps_";
    val domain = PixelImageDomain(500,500)
    val renderParameter = RenderParametersIO.fromFile(new File(tmpinput + "subject.rps")).get
    val mesh = GravisMeshIO.readMSHMesh(new File(tmpinput + "subject_bfm.msh.gz")).get
    val meshReference = GravisMeshIO.readMSHMesh(new File("/export/faces/model/model2012.2/reference/mean2012_l7_bfm_pascaltex.msh.gz")).get
    // The cast throws unless the reference color is texture-mapped, and its mapping is then
    // applied to the subject's triangulation.
    val textureMapping = meshReference.getSingleTextureColor.get.asInstanceOf[TextureMappedProperty[RGBA]].textureMapping
    val albedo = mesh.getVertexColor.get.asInstanceOf[faces.mesh.VertexPropertyPerTriangle[RGBA]]
    val vertexNormals = mesh.triangleMesh.vertexNormals
    // Rasterizes the vertex normals into a 500x500 texture, with the zero vector as the fill
    // value.
    val normals = fromSurfaceProperty(vertexNormals, mesh.triangleMesh.triangulation, textureMapping, domain, Vector(0d,0d,0d))


    val triangulation = mesh.triangulation
    val heightMap_lowRes: PixelImage[Double] = PixelImageIO.read[Double](new File(tmpinput + "handdrawn_heightmap.png")).get
    // Scales each height-map pixel by 0.001, so a pixel value of 1.0 becomes a height of 0.001.
    val heightMapTex = new TextureMappedProperty(triangulation, textureMapping, heightMap_lowRes.map{x => x * 0.001})
    val normalMapTex = NormalMaps.normalMapFromHeightMap(heightMapTex)
    val normalsNewTex =  NormalMaps.normalMapOnSurface(mesh.triangleMesh.position.map{p=>p}, vertexNormals, normalMapTex)
    // normal map:
    val rendering = ParametricRenderer.renderParameterMesh(renderParameter, mesh.triangleMesh, albedo, normalsNewTex, RGBA.BlackTransparent)
    // Same rendering with the unmodified vertex normals, for comparison.
    val renderingWo = ParametricRenderer.renderParameterMesh(renderParameter, mesh.triangleMesh, albedo, vertexNormals, RGBA.BlackTransparent)
    PixelImageIO.write(heightMapTex.texture, new File(tmpoutput + "heightmap.png"))
    PixelImageIO.write(rendering, new File(tmpoutput + "normalsNewTextureRendering.png"))
    PixelImageIO.write(normalsNewTex.texture.map(v => vectorToRGB(v)), new File(tmpoutput + "normalsNewTexture.png"))
    PixelImageIO.write(renderingWo, new File(tmpoutput + "renderingWithoutNormalMaps.png"))
    PixelImageIO.write(normalMapTex.texture.map(v => vectorToRGB(v)), new File(tmpoutput + "nromalsNewTextureMap.png"))
    PixelImageIO.write(normals.texture.map(v => vectorToRGB(v)), new File(tmpoutput+ "trueNormals.png" ))

    println("calculated tangents, bitangents and transformed normalsmap normals.")

  }

}
