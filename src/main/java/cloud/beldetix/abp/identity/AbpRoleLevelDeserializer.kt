/*
 * Turns the Level entry of a role's extra-properties object into an Int, accepting a JSON integer
 * or numeric text and falling back to 0.
 */
package cloud.beldetix.abp.identity

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.ObjectNode

class AbpRoleLevelDeserializer : StdDeserializer<Int>(Int::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Int {
        // The whole value is read as a tree and assigned to ObjectNode, so a value that is not a
        // JSON object fails here instead of giving 0.
        val objectNode: ObjectNode = p.readValueAsTree()
        objectNode.run {
            // path returns a missing node rather than null when Level is absent, so that case
            // falls through to 0.
            val jsonNode: JsonNode = path("Level")
            if (jsonNode.isInt)
                return jsonNode.intValue()
            if (jsonNode.isTextual)
                // Text "3" gives 3, while text "high" gives 0; a non-integer number such as 2.5
                // matches neither check and also gives 0.
                return jsonNode.textValue().toIntOrNull() ?: 0
        }
        return 0
    }
}
