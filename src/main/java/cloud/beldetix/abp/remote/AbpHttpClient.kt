/*
 * Builds Retrofit service proxies that share one lazily built OkHttp client, with each service's
 * port taken from its Api annotation. Every call passes through HeadersInterceptor first and then
 * through body-level logging, so the logged request already carries the forwarded headers. create
 * derives a new Retrofit from the shared one on each call.
 */
package cloud.beldetix.abp.remote

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.HttpHeaders
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

class AbpHttpClient(private val baseUrl: String, private val objectMapper: ObjectMapper) : HttpClient {
    private val logger: Logger = LoggerFactory.getLogger(AbpHttpClient::class.java)

    /**
     * Built on first access. callTimeout caps the whole call at 8 seconds, reads and writes
     * included.
     */
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .callTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .addInterceptor(HeadersInterceptor())
                .run {
                    // Authorization values are masked in the debug log.
                    addInterceptor(HttpLoggingInterceptor { message -> logger.debug(message) }.setLevel(HttpLoggingInterceptor.Level.BODY).apply { redactHeader(HttpHeaders.AUTHORIZATION) })
                    build()
                }
    }

    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build()
    }

    // The service's port comes from its @Api annotation; host and path stay those of baseUrl.
    override fun <T> create(klass: Class<T>): T {
        klass.getAnnotation(Api::class.java)
                .run {
                    val baseUrl = retrofit.baseUrl()
                            .newBuilder()
                            .port(port)
                            .build()
                    return retrofit.newBuilder()
                            .baseUrl(baseUrl)
                            .build()
                            .create(klass)
                }
    }
}
