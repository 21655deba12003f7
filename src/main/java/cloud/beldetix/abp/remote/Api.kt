/*
 * Gives a service interface its target port, which create reads at runtime.
 */
package cloud.beldetix.abp.remote

@Retention(AnnotationRetention.RUNTIME)
annotation class Api(val port: Int)
