package com.zalsavel.android.serialization

/**
 * A node of a JSON document; its toString is its JSON text.
 */
sealed interface JsonElement

class JsonObject internal constructor(private val members: Map<String, JsonElement>) : JsonElement {
    override fun toString() = members.entries.joinToString(",", "{", "}", transform = JsonObjectEntryFormatter)
}

class JsonArray internal constructor(private val elements: List<JsonElement>) : JsonElement {
    override fun toString() = elements.joinToString(",", "[", "]")
}

object JsonNull : JsonElement {
    override fun toString() = "null"
}
