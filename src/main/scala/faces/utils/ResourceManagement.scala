package faces.utils

object ResourceManagement {
  /** Applies `f` to the resource and closes it afterwards, also when `f` throws. */
  def using[T <: AutoCloseable, R](resource: T)(f: T => R): R =
    try f(resource) finally resource.close()
}
