/*
 * Unchecked exception that Spring answers with status 403 Forbidden when it escapes a request
 * handler.
 */
package cloud.beldetix.abp.webcore

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.FORBIDDEN)
class ForbiddenException(message: String? = null, cause: Throwable? = null): RuntimeException(message, cause) {
}
