/*
 * Deserializes JSON by running the text through a JsonParser into a JsonDeserializerContext built
 * for the target type, then returning the object that context assembled.
 */
package com.zalsavel.android.serialization

import kotlin.reflect.KClass

class JsonDeserializerImpl : JsonDeserializer {

    private val parser = JsonParser()

    override fun <T : Any> deserialize(json: String, typeWrapper: JsonDeserializer.TypeWrapper<T>): T {
        val context = JsonDeserializerContext(typeWrapper.rawType, *typeWrapper.genericTypeArguments)
        parser.parse(json, context)
        // Generic arguments are erased at runtime, so this cast is unchecked, unlike the checked
        // Class.cast below.
        @Suppress("UNCHECKED_CAST")
        return context.deserializedObject as T
    }

    override fun <T : Any> deserialize(json: String, type: KClass<T>): T {
        val context = JsonDeserializerContext(type.java)
        parser.parse(json, context)
        return type.java.cast(context.deserializedObject)
    }
}
