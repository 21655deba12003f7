/*
 * Binds abp.server.url and abp.auth.permit-urls, leaving each value null when it is unset.
 */
package cloud.beldetix.abp.starter

import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties("abp")
data class AbpProperties(var auth: Auth = Auth(), var server: Server = Server()) {
  data class Server(var url: String? = null)

  data class Auth(var permitUrls: List<String>? = null)
}
