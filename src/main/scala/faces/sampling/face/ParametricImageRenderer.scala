package faces.sampling.face

import faces.image.PixelImage
import faces.landmarks.TLMSLandmark2D
import faces.parameters.RenderParameter

/** Renders an image from render parameters. */
trait ParametricImageRenderer[A] {
  def renderImage(parameters: RenderParameter): PixelImage[A]
}

/** Renders the image positions of named landmarks from render parameters. */
trait ParametricLandmarksRenderer {
  /** The landmark `lmId` in image coordinates, None if the renderer does not know it. */
  def renderLandmark(lmId: String, parameters: RenderParameter): Option[TLMSLandmark2D]

  def hasLandmarkId(lmId: String): Boolean
}
