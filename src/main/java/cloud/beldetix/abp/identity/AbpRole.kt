/*
 * Role record whose level is taken from the extraProperties object by AbpRoleLevelDeserializer;
 * the no-argument constructor starts with empty strings and level 0.
 */
package cloud.beldetix.abp.identity

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

data class AbpRole(
    var id: String,
    var name: String,
    @JsonAlias("extraProperties")
    @JsonDeserialize(using = AbpRoleLevelDeserializer::class)
    var level: Int
) {
    constructor() : this("", "", 0)
}
