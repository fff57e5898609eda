package faces.parameters

import breeze.linalg.DenseVector
import scalismo.geometry.{Vector, _3D}

/**
 * Vectorizers allow to convert model parameters/coefficients to dense vectors and back.
 *
 * This allows to use generic model fitting algorithms and not have to recreate parameter or coefficient data structures
 * for each model. Vectorizers usually need a blueprint of the data structure in order to extract parameters
 * into the vector or to "vectorize" the parameters (fill in the parameter values from the vector).
 *
 */

trait Vectorizer[A] {
  def toVector(value: A): DenseVector[Double]

  def fromVector(vector: DenseVector[Double], blueprint: A): A

  val dimensionality: Int
}

/**
  * Contains vectorizer implementations for the [[Camera]] class for model fitting
  */
object CameraFitVectorizer extends Vectorizer[Camera] {
  override val dimensionality = 3

  /**
   * Focal length is stored as its logarithm, so exp always maps an optimizer value back to a
   * positive focal length; input must be above zero (1000 becomes about 6.91).
   */
  override def toVector(value: Camera): DenseVector[Double] = DenseVector(math.log(value.focalLength), value.principalPoint.x, value.principalPoint.y)

  /**
   * Only focal length and principal point change; every other camera field comes from the
   * blueprint.
   */
  override def fromVector(vector: DenseVector[Double], blueprint: Camera): Camera = blueprint.copy(focalLength = math.exp(vector(0)), principalPoint = Vector(vector(1), vector(2)))
}

/**
  * Contains vectorizer implementations for the [[Pose]] class for model fitting
  */
object PoseFitVectorizer extends Vectorizer[Pose] {
  override val dimensionality = 6

  /**
   * This order must match the indices read in fromVector.
   */
  override def toVector(value: Pose): DenseVector[Double] = DenseVector(value.yaw, value.pitch, value.roll, value.translation.x, value.translation.y, value.translation.z)

  override def fromVector(vector: DenseVector[Double], blueprint: Pose): Pose = {
    blueprint.copy(yaw = vector(0), pitch = vector(1), roll = vector(2), translation = Vector(vector(3), vector(4), vector(5)))
  }
}

/**
  * Vectorizer of [[Vector]]s
  *
  * @param dimensionality Determines how many vectors are converted: dimensionality of x corresponds to 3*dimensionality
  */
protected case class SeqVector3DVectorizer(dimensionality: Int) extends Vectorizer[IndexedSeq[Vector[_3D]]] {
  override def toVector(value: IndexedSeq[Vector[_3D]]): DenseVector[Double] = {
    // Interleaved layout: vector i fills indices 3i to 3i+2, so dimensionality 4 gives 12 values
    // with vector 2 at 6, 7, 8. Value needs at least dimensionality entries.
    val vec = DenseVector.zeros[Double](dimensionality * 3)
    for (i <- 0 until dimensionality) {
      val current = value(i)
      vec(i * 3) = current.x
      vec(i * 3 + 1) = current.y
      vec(i * 3 + 2) = current.z
    }
    vec
  }

  override def fromVector(vector: DenseVector[Double], blueprint: IndexedSeq[Vector[_3D]]): IndexedSeq[Vector[_3D]] = {
    // toArray makes a fresh array, so the blueprint is not changed; entries past dimensionality
    // keep their blueprint values.
    val seq = blueprint.toArray
    for (i <- 0 until dimensionality) {
      seq(i) = Vector(vector(i * 3), vector(i * 3 + 1), vector(i * 3 + 2))
    }
    seq
  }
}

/**
  * Vectorizer of [[SphericalHarmonicsLight]] coefficients
  *
  * @param dimensionality dimensionality of the light
  */
case class SHLightFitVectorizer(dimensionality: Int) extends Vectorizer[SphericalHarmonicsLight] {
  
  val vectorizer = SeqVector3DVectorizer(dimensionality)

  override def toVector(value: SphericalHarmonicsLight): DenseVector[Double] = {
    vectorizer.toVector(value.coefficients)
  }

  override def fromVector(vector: DenseVector[Double], blueprint: SphericalHarmonicsLight): SphericalHarmonicsLight = {
    val vec = vectorizer.fromVector(vector, blueprint.coefficients)
    SphericalHarmonicsLight(vec)
  }
}
