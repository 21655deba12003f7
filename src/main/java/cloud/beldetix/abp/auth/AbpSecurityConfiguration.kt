/*
 * Sets up stateless JWT resource-server security. Tokens are found by the injected bearer token
 * resolver and decoded by the injected decoder. They are then turned into authorities by the
 * converter bean, which asks the remote identity service, and those authorities back the @Secured
 * checks enabled here. URLs listed in the auth properties are open to everyone, and failed
 * authentication or authorization gets a fixed JSON error body.
 */
package cloud.beldetix.abp.auth

import cloud.beldetix.abp.starter.AbpProperties
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpStatus
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter
import org.springframework.security.config.core.GrantedAuthorityDefaults
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.config.web.servlet.invoke
import org.springframework.security.oauth2.jwt.JwtDecoder
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter
import org.springframework.security.oauth2.server.resource.web.BearerTokenResolver
import org.springframework.security.web.AuthenticationEntryPoint
import org.springframework.security.web.access.AccessDeniedHandler

@Configuration
@EnableGlobalMethodSecurity(securedEnabled = true)
open class AbpSecurityConfiguration : WebSecurityConfigurerAdapter() {
    @Autowired
    lateinit var properties: AbpProperties
    @Autowired
    lateinit var abpJwtDecoder: JwtDecoder
    @Autowired
    lateinit var abpBearerTokenResolver: BearerTokenResolver

    /**
     * Role checks then compare against authority names exactly as the identity service returns
     * them: hasRole("Admin") needs an authority named Admin.
     */
    @Bean
    open fun getGrantedAuthorityDefaults(): GrantedAuthorityDefaults {
        // Disable ROLE_ Prefix matching
        return GrantedAuthorityDefaults("")
    }

    @Bean
    open fun jwtAuthenticationConverter(converter: AbpGrantedAuthoritiesConverter): JwtAuthenticationConverter {
        val jwtAuthenticationConverter = JwtAuthenticationConverter()
        jwtAuthenticationConverter.setJwtGrantedAuthoritiesConverter(converter)
        return jwtAuthenticationConverter
    }

    override fun configure(http: HttpSecurity) {
        http {
            // disable cors and csrf
            cors { disable() }
            csrf { disable() }

            // use stateless session
            sessionManagement {
                // No HTTP session is created or read, so every request must carry its own token.
                sessionCreationPolicy = SessionCreationPolicy.STATELESS
            }

            authorizeRequests {
                // Permitted patterns are registered before anyRequest because matchers are checked
                // in order. A null list adds nothing.
                properties.auth.permitUrls?.forEach { url -> authorize(url, permitAll) }
                authorize(anyRequest)
            }

            oauth2ResourceServer {
                jwt {
                    // This is the same decoder the controller argument resolver uses, so both
                    // accept the same tokens.
                    jwtDecoder = abpJwtDecoder
                }
                bearerTokenResolver = this@AbpSecurityConfiguration.abpBearerTokenResolver
                // This runs when a protected URL is requested without a valid token.
                authenticationEntryPoint = AuthenticationEntryPoint { _, response, _ ->
                    response.status = HttpStatus.UNAUTHORIZED.value()
                    response.writer.write("{\"error\":{\"code\":401,\"message\":\"Authorization failed! Please login and try again.\"}}")
                }

                // This runs when an authenticated caller lacks the authority that a rule or
                // @Secured check requires.
                accessDeniedHandler = AccessDeniedHandler { _, response, _ ->
                    response.status = HttpStatus.FORBIDDEN.value()
                    response.writer.write("{\"error\":{\"code\":403,\"message\":\"Permission denied! Given policy has not granted.\"}}")
                }
            }
        }
    }
}
