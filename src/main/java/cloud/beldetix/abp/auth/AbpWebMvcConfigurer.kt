/*
 * Adds AbpAuthArgumentResolver to Spring MVC's argument resolvers, so controller parameters can
 * receive the caller's user id, tenant id or AbpUser. The resolver is built from the injected JWT
 * decoder and the remote identity service.
 */
package cloud.beldetix.abp.auth

import cloud.beldetix.abp.identity.RemoteIdentityService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Configuration
import org.springframework.security.oauth2.jwt.JwtDecoder
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
open class AbpWebMvcConfigurer : WebMvcConfigurer {
    @Autowired
    private lateinit var abpJwtDecoder: JwtDecoder

    @Autowired
    private lateinit var remoteIdentityService: RemoteIdentityService

    override fun addArgumentResolvers(resolvers: MutableList<HandlerMethodArgumentResolver>) {
        resolvers.add(AbpAuthArgumentResolver(abpJwtDecoder, remoteIdentityService))
    }
}
