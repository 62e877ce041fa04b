/*
 * Declares the two deserialize entry points: one takes a plain class, the other a TypeWrapper
 * whose anonymous subclass keeps generic arguments readable at runtime; create returns a
 * JsonDeserializerImpl.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.KClass

interface JsonDeserializer {

    fun <T : Any> deserialize(json: String, typeWrapper: TypeWrapper<T>): T

    fun <T : Any> deserialize(json: String, type: KClass<T>): T

    /**
     * Carries a generic type past erasure: `object : TypeWrapper<Map<String, List<String>>>() {}`.
     */
    abstract class TypeWrapper<T> {
        /**
         * Reads T from the direct superclass of the anonymous subclass, so a TypeWrapper must be
         * subclassed with a concrete type argument or this cast fails.
         */
        private val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

        val rawType: Class<*> = when (type) {
            is ParameterizedType -> type.rawType as Class<*>
            else -> type as Class<*>
        }

        val genericTypeArguments: Array<Type> = type.genericTypeArguments
    }

    companion object {
        fun create(): JsonDeserializer = JsonDeserializerImpl()
    }
}
