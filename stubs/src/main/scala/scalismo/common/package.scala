// Stand-in for the outside scalismo library (not available here): the older name of the domain-creating type class, written from its callers.
package scalismo

package object common {
  type CreateUnstructuredPointsDomain[D <: geometry.Dim] = UnstructuredPointsDomain.Create[D]
}
