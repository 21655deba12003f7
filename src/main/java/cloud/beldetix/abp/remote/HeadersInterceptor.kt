/*
 * Adds Accept: application/json to every outgoing OkHttp request. It also copies the Authorization
 * and __tenant headers from the servlet request bound to the current thread. Outside such a
 * request, only Accept is added.
 */
package cloud.beldetix.abp.remote

import javax.servlet.http.HttpServletRequest
import okhttp3.Interceptor
import okhttp3.Response
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes

class HeadersInterceptor : Interceptor {
    private val headerNames = arrayOf(HttpHeaders.AUTHORIZATION, "__tenant")

    // Forwards the listed headers of the current servlet request, if there is one, to the outgoing call.
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request().newBuilder()
                .addHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
                .run {
                    // Request attributes are bound to the thread, so headers are forwarded only
                    // when the call runs on the thread that handles the servlet request.
                    RequestContextHolder.getRequestAttributes()
                            .run {
                                if (this is ServletRequestAttributes) {
                                    request.run {
                                        for (headerName in headerNames) {
                                            if (isValidatedHeader(headerName)) {
                                                // addHeader resolves to the outer Request.Builder,
                                                // and getHeader to the servlet request.
                                                addHeader(headerName, getHeader(headerName))
                                            }
                                        }
                                    }
                                }
                            }
                    // Returns the builder so that build() is called on it.
                    this
                }
                .build())
    }

    /**
     * Matches the name against headerNames, ignoring case.
     */
    private fun isValidatedHeader(searchedHeaderName: String): Boolean = headerNames.any { headerName -> searchedHeaderName.equals(headerName, true) }
}
