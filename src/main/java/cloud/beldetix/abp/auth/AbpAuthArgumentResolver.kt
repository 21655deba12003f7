/*
 * Supplies controller arguments for the current caller: a user id or tenant id string, or a whole
 * AbpUser fetched from the remote identity service. Each value is read first from the Spring
 * Security context. If that is missing, the bearer token in the Authorization header is decoded
 * with the injected decoder. Only parameters carrying the ApiIgnore annotation are handled, and
 * when no caller can be identified the argument is null rather than an error.
 */
package cloud.beldetix.abp.auth

import cloud.beldetix.abp.identity.AbpUser
import cloud.beldetix.abp.identity.RemoteIdentityService
import org.springframework.core.MethodParameter
import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.jwt.Jwt
import org.springframework.security.oauth2.jwt.JwtDecoder
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.context.request.ServletWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer

class AbpAuthArgumentResolver(
        private val abpJwtDecoder: JwtDecoder,
        private val remoteIdentityService: RemoteIdentityService
) : HandlerMethodArgumentResolver {

    companion object {
        /**
         * These are compared with MethodParameter.parameterName, so they must match the
         * controller's parameter names exactly.
         */
        private const val USER_ID = "userId"
        private const val TENANT_ID = "tenantId"
        private const val AUTHORIZATION = "Authorization"
        private val analysableParameterNames = arrayOf(USER_ID, TENANT_ID)
    }

    override fun supportsParameter(parameter: MethodParameter): Boolean {
        val parameterName = parameter.parameterName
        val parameterType = parameter.parameterType
        // The annotation is matched by its qualified name, and parameters without it are never
        // claimed by this resolver.
        val hasAnnotation = parameter.parameterAnnotations.any {
            it.annotationClass.qualifiedName.equals("springfox.documentation.annotations.ApiIgnore")
        }
        // A String parameter qualifies only when it is named userId or tenantId. Any AbpUser
        // parameter qualifies whatever its name.
        return hasAnnotation && (
                parameterType == AbpUser::class.java ||
                parameterType == String::class.java &&
                    analysableParameterNames.contains(parameterName))
    }

    override fun resolveArgument(
            parameter: MethodParameter,
            mavContainer: ModelAndViewContainer?,
            webRequest: NativeWebRequest,
            binderFactory: WebDataBinderFactory?): Any? {
        return if (webRequest is ServletWebRequest) {
            when {
                // Name checks come before the type check, so an AbpUser parameter with another
                // name reaches resolveUser.
                USER_ID == parameter.parameterName -> {
                    resolveUserId(webRequest)
                }
                TENANT_ID == parameter.parameterName -> {
                    resolveTenantId(webRequest)
                }
                AbpUser::class.java == parameter.parameterType -> resolveUser(webRequest)
                else -> null
            }
        } else {
            // Requests that are not servlet requests always resolve to null.
            null
        }
    }

    private fun resolveUser(request: ServletWebRequest): AbpUser? {
        // Without an id there is no remote lookup, and null is injected.
        val userId = resolveUserId(request) ?: return null
        return this.remoteIdentityService.getUserById(userId)
    }

    private fun resolveUserId(request: ServletWebRequest): String? {
        val authentication = SecurityContextHolder.getContext().authentication
        // Anonymous tokens are skipped because their name is a placeholder principal, not a user
        // id.
        if (authentication !is AnonymousAuthenticationToken && authentication?.name != null) {
            return authentication.name
        }

        // This fallback covers requests the filter chain left unauthenticated, such as permitted
        // URLs that still send a token.
        val token = resolveToken(request)
        return token?.subject
    }

    private fun resolveTenantId(request: ServletWebRequest): String? {
        val authentication = SecurityContextHolder.getContext().authentication
        val jwtAuthenticationToken = authentication as? JwtAuthenticationToken

        // The already-authenticated token is preferred. Otherwise the header is decoded, and if
        // neither exists the result is null.
        val token = jwtAuthenticationToken?.token ?: resolveToken(request) ?: return null

        // The claim key is the lower-case tenantid, and the result is null when the claim is
        // absent.
        return token.getClaimAsString("tenantid")
    }

    private fun resolveToken(request: ServletWebRequest): Jwt? {
        return try {
            val header = request.getHeader(AUTHORIZATION)
            // Only an exact leading "Bearer " is removed. A header without it goes to the decoder
            // unchanged.
            header?.let { abpJwtDecoder.decode(header.removePrefix("Bearer ")) }
        } catch (throwable: Throwable) {
            null
        }
    }
}
