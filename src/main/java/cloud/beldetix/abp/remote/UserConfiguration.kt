/*
 * Holds a single Authorization, whose map lists the granted policy flags.
 */
package cloud.beldetix.abp.remote

data class UserConfiguration(val auth: Authorization)
