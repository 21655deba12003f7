/*
 * Registers the Spring beans for the abp starter. One HTTP client, pointed at abp.server.url, is
 * shared by the identity and common remote services. The identity service then backs the
 * granted-authorities converter. The JWT decoder reads signing keys from the same server. The
 * imported security configuration, MVC configurer and AbpContext are pulled in with these beans.
 */
package cloud.beldetix.abp.starter

import cloud.beldetix.abp.auth.AbpGrantedAuthoritiesConverter
import cloud.beldetix.abp.auth.AbpWebMvcConfigurer
import cloud.beldetix.abp.auth.AbpSecurityConfiguration
import cloud.beldetix.abp.common.RemoteCommonService
import cloud.beldetix.abp.identity.RemoteIdentityService
import cloud.beldetix.abp.remote.AbpHttpClient
import cloud.beldetix.abp.remote.HttpClient
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.benmanes.caffeine.cache.Caffeine
import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.AutoConfigureAfter
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.cache.CacheManager
import org.springframework.cache.annotation.EnableCaching
import org.springframework.cache.caffeine.CaffeineCache
import org.springframework.cache.caffeine.CaffeineCacheManager
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.security.oauth2.jwt.JwtDecoder
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder
import org.springframework.security.oauth2.server.resource.web.DefaultBearerTokenResolver

@Configuration(proxyBeanMethods = false)
@EnableCaching
@EnableConfigurationProperties(AbpProperties::class)
@Import(AbpSecurityConfiguration::class, AbpWebMvcConfigurer::class, AbpContext::class)
@AutoConfigureAfter(JacksonAutoConfiguration::class)
open class AbpAutoConfiguration {

  @Bean
  @ConditionalOnMissingBean
  open fun caffeineCacheManager(): CacheManager {
    return CaffeineCacheManager()
  }

  @Bean
  open fun abpHttpClient(
      @Value("\${abp.server.url}") serverUrl: String,
      objectMapper: ObjectMapper
  ): HttpClient {
    // Injection by type means both remote services below receive this single client instance.
    return AbpHttpClient(serverUrl, objectMapper)
  }

  @Bean
  open fun remoteIdentityService(httpClient: HttpClient): RemoteIdentityService {
    return RemoteIdentityService(httpClient)
  }

  @Bean
  open fun remoteCommonService(httpClient: HttpClient): RemoteCommonService {
    return RemoteCommonService(httpClient)
  }

  @Bean
  open fun abpJwtDecoder(@Value("\${abp.server.url}") serverUrl: String): JwtDecoder {
    val jwkUri =
        HttpUrl.get(serverUrl)
            .newBuilder()
            .port(44318)
            .encodedPath("/.well-known/openid-configuration/jwks")
            .build()
            .toString()
    // Fetched key sets are reused for up to eight hours, with at most 128 entries, so keys are not
    // requested on every token check.
    val cache =
        Caffeine.newBuilder()
            .expireAfterWrite(8, TimeUnit.HOURS)
            .maximumSize(128)
            .build<Any, Any>()
    // Passing false to CaffeineCache disallows null values in the jwks cache. The type verifier
    // rejects any token whose header type is missing or differs.
    return NimbusJwtDecoder.withJwkSetUri(jwkUri)
        .cache(CaffeineCache("jwks", cache, false))
        .jwtProcessorCustomizer {
          // access tokens are issued with the "at+jwt" type header
          it.jwsTypeVerifier = DefaultJOSEObjectTypeVerifier(JOSEObjectType("at+jwt"))
        }
        .build()
  }

  @Bean
  @ConditionalOnMissingBean
  open fun abpBearerTokenResolver(): DefaultBearerTokenResolver {
    val bearerTokenResolver = DefaultBearerTokenResolver()
    // Tokens are also accepted from the access_token query parameter and from form bodies, as well
    // as from the Authorization header.
    bearerTokenResolver.setAllowUriQueryParameter(true)
    bearerTokenResolver.setAllowFormEncodedBodyParameter(true)
    return bearerTokenResolver
  }

  @Bean
  @ConditionalOnMissingBean
  open fun abpGrantedAuthoritiesConverter(
      remoteIdentityService: RemoteIdentityService
  ): AbpGrantedAuthoritiesConverter {
    // Registered only when the application defines no converter of its own. It maps tokens to
    // authorities with help from the remote identity service.
    return AbpGrantedAuthoritiesConverter(remoteIdentityService)
  }
}
