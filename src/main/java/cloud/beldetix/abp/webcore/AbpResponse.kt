/*
 * Pairs a numeric code with an ErrorMessage to form one response body.
 */
package cloud.beldetix.abp.webcore

data class AbpResponse (val code: Int,
                        val error: ErrorMessage)
