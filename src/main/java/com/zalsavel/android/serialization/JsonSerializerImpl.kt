/*
 * Serializes by first turning a value into a JsonElement tree, recursing into maps, iterables,
 * arrays and object fields, and then rendering that tree as text with toString.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.Modifier
import java.math.BigDecimal

/**
 * Writes objects field by field (null fields left out), maps as objects, collections and arrays as arrays.
 */
internal class JsonSerializerImpl : JsonSerializer {

    override fun serialize(obj: Any): String = element(obj).toString()

    /**
     * Order matters here. Boxed types map to their own primitives before the general Number
     * branch, which converts any other number through its text into a BigDecimal. Map is tested
     * before Iterable, and anything unmatched is read by reflection.
     */
    private fun element(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Char -> JsonPrimitive(value.toString())
        is Boolean -> JsonPrimitive(value)
        is Int -> JsonPrimitive(value)
        is Long -> JsonPrimitive(value)
        is Double -> JsonPrimitive(value)
        is Float -> JsonPrimitive(value)
        is Short -> JsonPrimitive(value)
        is BigDecimal -> JsonPrimitive(value)
        is Number -> JsonPrimitive(BigDecimal(value.toString()))
        is Enum<*> -> JsonPrimitive(value.name)
        is Map<*, *> -> JsonObject(
            value.entries.filter { it.value != null }.associate { it.key.toString() to element(it.value) }
        )
        is Iterable<*> -> JsonArray(value.map(::element))
        is Array<*> -> JsonArray(value.map(::element))
        else -> JsonObject(
            value.javaClass.allFields
                .filterNot { Modifier.isStatic(it.modifiers) || Modifier.isTransient(it.modifiers) || it.isSynthetic }
                .mapNotNull { field ->
                    field.isAccessible = true
                    // A null field value is left out rather than written as null; the field's name
                    // becomes the JSON key.
                    field.get(value)?.let { field.name to element(it) }
                }
                .toMap()
        )
    }
}
