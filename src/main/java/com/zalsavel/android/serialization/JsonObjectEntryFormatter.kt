package com.zalsavel.android.serialization

object JsonObjectEntryFormatter : (Map.Entry<String, JsonElement>) -> CharSequence{
    /**
     * Produces "key":value, with the key escaped as a string and the value rendered through its toString.
     */
    override fun invoke(entry: Map.Entry<String, JsonElement>): CharSequence =
            "${JsonPrimitive(entry.key)}:${entry.value}"
}
