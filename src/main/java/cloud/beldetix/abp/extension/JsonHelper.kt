/*
 * Reads JSON text into a reified type through an anonymous TypeReference, so generic type
 * arguments are kept, and writes any value back as JSON.
 */
package cloud.beldetix.abp.extension

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper

inline fun <reified T> String.deserialize(objectMapper: ObjectMapper): T = objectMapper.readValue(this, object : TypeReference<T>() {})

inline fun <T> T.serialize(objectMapper: ObjectMapper):String = objectMapper.writeValueAsString(this)
