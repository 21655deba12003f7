/*
 * Request body for paged common data queries; category and isGroup default to null.
 */
package cloud.beldetix.abp.common

data class CommonDataPayload(val skipCount: Long, val maxResultCount: Long,
                             val category: String? = null, val isGroup: Boolean? = null)
