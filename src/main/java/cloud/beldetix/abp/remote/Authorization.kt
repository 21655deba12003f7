/*
 * Holds the policy flags from a user configuration, keyed by policy name.
 */
package cloud.beldetix.abp.remote

data class Authorization(val grantedPolicies: Map<String, Boolean>)
