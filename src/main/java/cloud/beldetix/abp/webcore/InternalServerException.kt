/*
 * Unchecked exception that Spring maps to a 500 response when a handler lets it escape; message
 * and cause default to null.
 */
package cloud.beldetix.abp.webcore

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
class InternalServerException(message: String? = null, cause: Throwable? = null): RuntimeException(message, cause) {
}
