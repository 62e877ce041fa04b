package com.zalsavel.android.serialization

object JsonObjectEntryFormatter : (Map.Entry<String, JsonElement>) -> CharSequence{
    /**
     * Produces "key":value, with the value rendered through its toString.
     */
    override fun invoke(entry: Map.Entry<String, JsonElement>): CharSequence =
            "\"${entry.key}\":${entry.value}"
}
