/*
 * Builds Spring authorities for a JWT by sending its raw token string to the remote identity
 * service and wrapping each returned name in a SimpleGrantedAuthority. Permissions therefore come
 * from the service, not from the token's own claims.
 */
package cloud.beldetix.abp.auth

import cloud.beldetix.abp.identity.RemoteIdentityService
import org.springframework.core.convert.converter.Converter
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.oauth2.jwt.Jwt

/**
 * 自定义JWT权限转换，利用远程身份服务接口来得到
 */
class AbpGrantedAuthoritiesConverter(
        private val remoteIdentityService: RemoteIdentityService
) : Converter<Jwt, Collection<GrantedAuthority>> {


    override fun convert(source: Jwt): Collection<GrantedAuthority> {
        return this.remoteIdentityService.getGrantedAuthorities(source.tokenValue).map {
            SimpleGrantedAuthority(it)
        }
    }
}
