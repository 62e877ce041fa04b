/*
 * Exercises JsonSerializer and JsonDeserializer on data classes. A round trip keeps field order,
 * escapes, BigDecimal scale, enum names and collection types. Deserialization skips surrounding
 * whitespace and unknown fields, and leaves absent nullable fields at their default. Generic
 * targets are passed through an anonymous TypeWrapper subclass. Parse errors carry the character
 * index where parsing stopped.
 */
package com.zalsavel.android.serialization

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.math.BigDecimal
import java.util.TreeMap

class JsonTest {

    enum class Kind { CARD, QR }

    /**
     * note defaults to null; the serialized output leaves it out rather than writing null, and
     * reading back restores the default.
     */
    data class Item(val name: String, val price: BigDecimal, val count: Int, val kind: Kind, val note: String? = null)

    data class Order(val id: Long, val paid: Boolean, val items: List<Item>, val tags: Set<String>, val extra: Map<String, Double>)

    class Page<T>(val total: Int, val entries: List<T>, val byKey: TreeMap<String, T>)

    @Test
    fun serializesAndDeserializesObjects() {
        val order = Order(
            id = 7,
            paid = true,
            items = listOf(Item("tea \"green\"\n\\", BigDecimal("2.50"), 2, Kind.QR)),
            tags = linkedSetOf("a", "b"),
            extra = mapOf("tip" to 1.5)
        )

        val json = JsonSerializer.serialize(order)

        /**
         * Fields appear in declaration order, the name's quote, newline and backslash come out
         * escaped, BigDecimal 2.50 keeps its trailing zero and the enum is written by name.
         */
        assertEquals(
            """{"id":7,"paid":true,"items":[{"name":"tea \"green\"\n\\","price":2.50,"count":2,"kind":"QR"}],""" +
                """"tags":["a","b"],"extra":{"tip":1.5}}""",
            json
        )
        /**
         * A leading space and trailing newline around the text must be skipped.
         */
        val copy = JsonDeserializer.create().deserialize(" $json\n", Order::class)
        assertEquals(order, copy)
        assertNull(copy.items[0].note)
    }

    data class Sale(val qty: Int, val price: BigDecimal, val rate: Double)

    @Test
    fun negativeAndExponentNumbersReadBack() {
        /**
         * Covers a leading minus on an Int and a BigDecimal and an exponent-form Double, 1.0E-4,
         * which must all read back equal.
         */
        val sale = Sale(-1, BigDecimal("-12.50"), 1.0E-4)
        val json = JsonSerializer.serialize(sale)
        assertEquals(sale, JsonDeserializer.create().deserialize(json, Sale::class))
    }

    @Test
    fun deserializesGenericTypesThroughTypeWrapper() {
        // The unknown field holds nested objects, arrays and null that must be skipped; price 1
        // must read as BigDecimal("1"), since BigDecimal equality also compares scale and 1.0
        // would not match.
        val json = """{"total":2,"unknown":{"a":[1,{"b":null}]},"entries":[{"name":"x","price":1,"count":1,"kind":"CARD"}],""" +
            """"byKey":{"k":{"name":"y","price":0.5,"count":3,"kind":"QR"}}}"""

        // The anonymous subclass carries Page<Item> as its type argument, so entries and the
        // TreeMap values are built as Item.
        val page = JsonDeserializer.create().deserialize(json, object : JsonDeserializer.TypeWrapper<Page<Item>>() {})

        assertEquals(2, page.total)
        assertEquals(Item("x", BigDecimal("1"), 1, Kind.CARD), page.entries.single())
        assertEquals(Item("y", BigDecimal("0.5"), 3, Kind.QR), page.byKey["k"])

        val urls = JsonDeserializer.create().deserialize(
            """{"qrc":["http://a/\u0071rc"],"empty":[]}""",
            object : JsonDeserializer.TypeWrapper<Map<String, List<String>>>() {}
        )
        assertEquals(mapOf("qrc" to listOf("http://a/qrc"), "empty" to emptyList<String>()), urls)
    }

    @Test
    fun parseErrorsGiveTheIndex() {
        // Indexes count from 0: in {"a" 1} the 1 sits at index 5 where a colon was expected;
        // trailing data after a complete value and an unknown escape letter are rejected too.
        val cases = mapOf(
            """{"a" 1}""" to "Unexpected character (1) at index 5, expected one of :.",
            """{"a":1,}""" to "Unexpected character (}) at index 7, expected one of \".",
            """[1 2]""" to "Unexpected character (2) at index 3, expected one of ,, ].",
            """{"a":tru}""" to "Invalid literal (tru) at index 5",
            """{"a":[1,2]""" to "Unexpected end of input at index 10",
            """{} {}""" to "Unexpected character ({) at index 3",
            """["\x"]""" to "Unexpected character (x) at index 3"
        )
        for ((json, message) in cases) {
            try {
                JsonDeserializer.create().deserialize(json, Any::class)
                fail("no error for $json")
            } catch (e: JsonParseException) {
                // Only the start of the message is compared, so any text after it may vary.
                assertTrue("${e.message} for $json", e.message!!.startsWith(message))
            }
        }
    }
}
