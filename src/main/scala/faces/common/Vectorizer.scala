package faces.common

import faces.color.RGB

/** access to a value (e.g. a colour) as a fixed number of Double components, used by the component-wise solvers */
trait Vectorizer[A] {
  val size: Int
  def component(color: A)(index: Int): Double
  def fromComponents(comp: Int => Double): A
  def fromArray(arr: Array[Double]): A
}

object Vectorizer {
  implicit val rgbVectorizer: Vectorizer[RGB] = new Vectorizer[RGB] {
    override val size: Int = 3
    override def component(color: RGB)(index: Int): Double = index match {
      case 0 => color.r
      case 1 => color.g
      case 2 => color.b
    }
    override def fromComponents(comp: Int => Double): RGB = RGB(comp(0), comp(1), comp(2))
    override def fromArray(arr: Array[Double]): RGB = RGB(arr(0), arr(1), arr(2))
  }
}
