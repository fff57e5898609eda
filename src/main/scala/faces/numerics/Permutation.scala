package faces.numerics

import scala.collection.mutable

/** ordering of the unknowns of a [[DiscreteLaplace]] system, e.g. for a direct solver */
trait Permutation {
  /** unknowns in their new order: result(position) = unknown */
  def apply(laplace: DiscreteLaplace): Array[Int]
}

/** keeps the pixel (row-major) order */
case object NoPermutation extends Permutation {
  override def apply(laplace: DiscreteLaplace): Array[Int] = Array.range(0, laplace.size)
}

/** reverse Cuthill-McKee ordering: breadth-first from a least-connected unknown, neighbours by increasing degree, reversed */
case object ReverseCuthillMcKee extends Permutation {
  override def apply(laplace: DiscreteLaplace): Array[Int] = {
    val n = laplace.size
    def neighbours(i: Int) = (4 * i until 4 * i + 4).map(laplace.neighbours).filter(_ >= 0)
    val degree = Array.tabulate(n)(neighbours(_).size)
    val visited = new Array[Boolean](n)
    val order = mutable.ArrayBuffer.empty[Int]
    for (start <- (0 until n).sortBy(degree) if !visited(start)) { // one breadth-first pass per connected region
      visited(start) = true
      val queue = mutable.Queue(start)
      while (queue.nonEmpty) {
        val i = queue.dequeue()
        order += i
        for (j <- neighbours(i).sortBy(degree) if !visited(j)) { visited(j) = true; queue.enqueue(j) }
      }
    }
    order.reverse.toArray
  }
}
