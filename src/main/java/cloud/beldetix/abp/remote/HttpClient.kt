/*
 * Creates service implementations by class; the reified extension infers that class.
 */
package cloud.beldetix.abp.remote

interface HttpClient {
    fun <T> create(klass: Class<T>): T

    companion object {
        inline fun <reified T> HttpClient.create(): T = create(T::class.java)
    }
}
