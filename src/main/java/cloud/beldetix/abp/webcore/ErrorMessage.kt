/*
 * Wraps a single message text, possibly null, carried as AbpResponse's error.
 */
package cloud.beldetix.abp.webcore

data class ErrorMessage(val message: String?)
