/*
 * Pairs a list of items with a separate total count.
 */
package cloud.beldetix.abp.remote

data class PagedList<T>(var totalCount: Long, var items: List<T>)
