// Stand-in for the outside scalismo library (not available here): point ids and point domains, written from its callers.
package scalismo.common

import scalismo.geometry.{Dim, Point}

import scala.language.implicitConversions

/** Index of a point in a point domain or mesh. */
case class PointId(id: Int)

object PointId {
  /** Lets plain indices stand for point ids (e.g. `TriangleCell(0, 1, 2)`) and ids be used as indices. */
  implicit def fromInt(id: Int): PointId = PointId(id)
  implicit def toInt(pointId: PointId): Int = pointId.id
}

/** A finite set of points, addressed by `PointId(i)` for the i-th point. */
class UnstructuredPointsDomain[D <: Dim](val pointSequence: IndexedSeq[Point[D]]) {
  def numberOfPoints: Int = pointSequence.size
  /** The points in id order. */
  def points: Iterator[Point[D]] = pointSequence.iterator
  def pointIds: Iterator[PointId] = pointSequence.indices.iterator.map(i => PointId(i))
  def point(id: PointId): Point[D] = pointSequence(id.id)
}

object UnstructuredPointsDomain {
  def apply[D <: Dim](points: IndexedSeq[Point[D]]): UnstructuredPointsDomain[D] =
    new UnstructuredPointsDomain[D](points.toIndexedSeq)

  /** Type class that builds a domain of dimension D from its points. */
  trait Create[D <: Dim] {
    def create(points: IndexedSeq[Point[D]]): UnstructuredPointsDomain[D]
  }

  object Create {
    implicit def createDomain[D <: Dim]: Create[D] = new Create[D] {
      override def create(points: IndexedSeq[Point[D]]): UnstructuredPointsDomain[D] = UnstructuredPointsDomain(points)
    }
  }
}
