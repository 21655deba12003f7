/*
 * Serializable user record from JSON that accepts userName as another name for the private
 * username; the no-argument constructor leaves id, username and tenantId empty.
 */
package cloud.beldetix.abp.identity

import com.fasterxml.jackson.annotation.JsonAlias

import java.io.Serializable

data class AbpUser(
        var id: String,

        @JsonAlias("userName")
        private val username: String,

        var tenantId: String,

        var surname: String? = null,

        var name: String? = null,

        var email: String? = null,

        var phoneNumber: String? = null
) : Serializable {

    /**
     * Joins surname then name with no separator, so "X" and "Y" give "XY"; username is used only
     * when both are null or empty.
     */
    override fun toString(): String = StringBuilder().run {
        if (!surname.isNullOrEmpty()) append(surname)
        if (!name.isNullOrEmpty()) append(name)
        if (isEmpty()) append(username)
        toString()
    }

    constructor() : this("", "", "")
}
