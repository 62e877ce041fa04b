/*
 * Feeds a JSON string one character at a time, with its index, into a JsonParserContext that
 * reports structure through Callbacks, then signals the end of input.
 */
package com.zalsavel.android.serialization

class JsonParser {

    fun parse(json: String, callbacks: Callbacks) {
        val context = JsonParserContext(callbacks, json)
        for ((index, char) in json.withIndex()) context.parseChar(this, char, index)
        context.endOfInputReached()
    }

    /**
     * Receives parse events in document order; JsonDeserializerImpl passes a
     * JsonDeserializerContext here.
     */
    interface Callbacks {
        fun beginArray()
        fun beginObject()
        fun endArray()
        fun endObject()
        fun keyParsed(key: String)
        fun primitiveParsed(value: String)
    }

    companion object {
        /**
         * Matches unquoted literals such as 12, -3.5 or 1.0E-4, plus null, true and false.
         */
        val LITERAL_REGEX = "(-?[0-9]+(\\.[0-9]+)?([eE][+-]?[0-9]+)?)|null|true|false".toRegex()
    }
}
