/*
 * Serializable department record read from JSON, where the displayName field sets name; toString
 * returns only that name, and the no-argument constructor starts with empty strings and a null
 * parent.
 */
package cloud.beldetix.abp.identity

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class AbpDepartment(
        var id: String,

        @set:JsonProperty("displayName")
        var name: String,

        var parentId: String?
) : Serializable {
    override fun toString(): String {
        return name
    }

    constructor() : this("", "", null)
}
