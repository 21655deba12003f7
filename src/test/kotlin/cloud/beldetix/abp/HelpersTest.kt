/*
 * Checks that the serialize and deserialize extensions keep the generic element type through a
 * JSON round trip. Also checks that the Open and NoArguments marker annotations take effect on the
 * fixture classes below.
 */
package cloud.beldetix.abp

import cloud.beldetix.abp.common.CommonData
import cloud.beldetix.abp.extension.deserialize
import cloud.beldetix.abp.extension.serialize
import cloud.beldetix.abp.remote.PagedList
import cloud.beldetix.annotation.NoArguments
import cloud.beldetix.annotation.Open
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.lang.reflect.Modifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

@Open
class OpenMarked

@NoArguments
class NoArgumentsMarked(val name: String)

class HelpersTest {
    @Test
    fun `JSON helpers keep generic types`() {
        val objectMapper = jacksonObjectMapper()
        val page = PagedList(1, listOf(CommonData("Red", "red", null, "#f00", "color", 1, null, "R", "d-red")))
        val json = mapOf("colors" to page).serialize(objectMapper)
        val back = json.deserialize<Map<String, PagedList<CommonData>>>(objectMapper)
        assertEquals(page, back["colors"])
        // Had the element type been lost, Jackson would have built a LinkedHashMap here instead of
        // a CommonData.
        assertEquals(CommonData::class.java, back.getValue("colors").items[0].javaClass)
    }

    @Test
    fun `marker annotations open classes and give them a no-argument constructor`() {
        assertFalse(Modifier.isFinal(OpenMarked::class.java.modifiers))
        assertEquals(0, NoArgumentsMarked::class.java.getDeclaredConstructor().parameterCount)
    }
}
