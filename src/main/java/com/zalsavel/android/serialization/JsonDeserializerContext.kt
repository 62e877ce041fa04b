/*
 * Turns the parser's events into objects by keeping a stack of frames, one per open array or
 * object. Each value event asks the top frame, or the root type when the stack is empty, for the
 * expected type, then builds the value and adds it to that frame. Closing a container pops its
 * frame and adds the finished result to the frame below; the last pop sets deserializedObject. A
 * container whose type is unknown gets a Skip frame, which discards its contents.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.math.BigDecimal
import java.util.LinkedList
import java.util.TreeMap

/**
 * Builds an instance of the requested type from the parser's callbacks: primitives, String, BigDecimal,
 * enums by name, lists, sets, maps and other objects field by field (keys without a field are skipped).
 */
internal class JsonDeserializerContext(rawType: Class<*>, vararg genericTypes: Type) : JsonParser.Callbacks {

    /**
     * Set only when the outermost value finishes; it stays null until then, and also for a JSON
     * null root.
     */
    var deserializedObject: Any? = null
        private set

    private class TypeRef(val raw: Class<*>, val args: List<TypeRef> = emptyList())

    /**
     * Root generic arguments are resolved with no owner, so a type variable among them becomes
     * Any.
     */
    private val rootType = TypeRef(rawType, genericTypes.map { resolve(it, null) })
    private val frames = ArrayDeque<Frame>()

    override fun beginObject() {
        val type = nextType()
        frames.addLast(
            when {
                // A null type means the parent object has no field for this key, so the whole
                // nested object is skipped.
                type == null -> Frame.Skip
                // A target typed Any also reads a JSON object as a map, with String keys and Any
                // values.
                type.raw.isMap() || type.raw == Any::class.java -> MapFrame(type)
                else -> ObjectFrame(type)
            }
        )
    }

    override fun beginArray() {
        // An array where no field matches is skipped; a known type that is not a collection makes
        // CollectionFrame throw.
        frames.addLast(nextType()?.let(::CollectionFrame) ?: Frame.Skip)
    }

    override fun endArray() = end()

    override fun endObject() = end()

    override fun keyParsed(key: String) {
        // In an ObjectFrame the key setter looks up the field, so the following nextType call
        // answers for that field.
        frames.last().key = key
    }

    override fun primitiveParsed(value: String) {
        add(nextType()?.let { convert(value, it) })
    }

    /**
     * The frame is popped first, so the built container goes to its parent frame, or becomes the
     * result at the root.
     */
    private fun end() = add(frames.removeLast().build())

    private fun add(value: Any?) {
        if (frames.isEmpty()) deserializedObject = value else frames.last().add(value)
    }

    private fun nextType(): TypeRef? = if (frames.isEmpty()) rootType else frames.last().nextType()

    private abstract class Frame {
        open var key: String? = null
        abstract fun nextType(): TypeRef?
        abstract fun add(value: Any?)
        abstract fun build(): Any?

        object Skip : Frame() {
            override fun nextType(): TypeRef? = null
            override fun add(value: Any?) = Unit
            override fun build(): Any? = null
        }
    }

    private inner class CollectionFrame(type: TypeRef) : Frame() {
        /**
         * A raw collection with no type argument takes its elements as Any: maps, lists, String,
         * Boolean or BigDecimal.
         */
        private val elementType = type.args.firstOrNull() ?: OBJECT
        private val collection: MutableCollection<Any?> = when {
            type.raw.isLinkedList() -> LinkedList()
            // Sets get a LinkedHashSet, which keeps JSON order, unless the HashSet checks select a
            // plain HashSet.
            type.raw.isSet() -> if (type.raw.isHashSet() && !type.raw.isLinkedHashSet()) HashSet() else LinkedHashSet()
            type.raw.isIterable() || type.raw == Any::class.java -> ArrayList()
            else -> throw IllegalArgumentException("Cannot deserialize an array into ${type.raw.name}")
        }

        override fun nextType() = elementType
        override fun add(value: Any?) {
            collection.add(value)
        }
        override fun build() = collection
    }

    private inner class MapFrame(type: TypeRef) : Frame() {
        /**
         * Keys default to String when the map type has no type arguments.
         */
        private val keyType = type.args.getOrNull(0) ?: STRING
        private val valueType = type.args.getOrNull(1) ?: OBJECT
        private val map: MutableMap<Any?, Any?> = if (type.raw.isTreeMap()) TreeMap() else LinkedHashMap()

        override fun nextType() = valueType
        override fun add(value: Any?) {
            // The key is wrapped in quotes so that convert strips them and parses the text by
            // keyType; for example, key 5 with an Int key type becomes "\"5\"", then text "5",
            // then Int 5.
            map[convert("\"$key\"", keyType)] = value
        }
        override fun build() = map
    }

    private inner class ObjectFrame(private val type: TypeRef) : Frame() {
        /**
         * Created when the frame is pushed, before any field value arrives.
         */
        private val instance = newInstance(type.raw)
        private var target: Field? = null
        override var key: String? = null
            set(value) {
                // A key with no matching field, or one that names a static field, leaves target
                // null, so nextType returns null and the value is dropped.
                target = value?.let { type.raw.findField(it) }?.takeUnless { Modifier.isStatic(it.modifiers) }
            }

        /**
         * Resolves the field's generic type against this object's type arguments, so a field of
         * type T inside Box<String> is read as String.
         */
        override fun nextType() = target?.let { resolve(it.genericType, type) }
        override fun add(value: Any?) {
            val target = target ?: return
            // A JSON null for a primitive field keeps the default value, because Field.set cannot
            // store null in a primitive.
            if (value == null && target.type.isPrimitive) return
            target.isAccessible = true
            target.set(instance, value)
        }
        override fun build() = instance
    }

    /**
     * A wildcard uses its first upper bound, so "? extends Foo" reads as Foo and "? super Foo" as
     * Any. A type variable takes the owner's argument at the same position, matched by name, or
     * Any when there is none.
     */
    private fun resolve(type: Type, owner: TypeRef?): TypeRef = when (type) {
        is Class<*> -> TypeRef(type)
        is ParameterizedType -> TypeRef(type.rawType as Class<*>, type.genericTypeArguments.map { resolve(it, owner) })
        is WildcardType -> resolve(type.upperBounds[0], owner)
        is TypeVariable<*> -> owner?.args?.getOrNull(owner.raw.typeParameters.indexOfFirst { it.name == type.name }) ?: OBJECT
        else -> OBJECT
    }

    /**
     * [value] is a quoted string or a literal, as the parser reports them.
     */
    private fun convert(value: String, type: TypeRef): Any? {
        // The literal null gives null for every target type, before the type is checked.
        if (value == "null") return null
        val isString = value.startsWith('"')
        // Strips the quotes that the parser keeps on strings; the quotes only decide whether an
        // Any target gets a String.
        val text = if (isString) value.substring(1, value.length - 1) else value
        val raw = type.raw
        // Text is parsed by the target type whether it was quoted or not, so "12" read into an Int
        // field gives 12.
        return when {
            raw.isString() -> text
            raw.isBoolean() -> text.toBoolean()
            raw.isInt() -> text.toInt()
            raw.isLong() -> text.toLong()
            raw.isDouble() -> text.toDouble()
            raw.isFloat() -> text.toFloat()
            raw.isShort() -> text.toShort()
            raw.isBigDecimal() -> BigDecimal(text)
            // Matches the enum constant by exact name; an unknown name makes first throw
            // NoSuchElementException.
            raw.isEnum -> raw.enumConstants.first { (it as Enum<*>).name == text }
            // For Any, an unquoted true or false becomes a Boolean and any other literal becomes a
            // BigDecimal; for example, 3 becomes BigDecimal 3.
            raw == Any::class.java -> if (isString) text else text.toBooleanStrictOrNull() ?: BigDecimal(text)
            else -> throw IllegalArgumentException("Cannot deserialize $value into ${raw.name}")
        }
    }

    private fun newInstance(raw: Class<*>): Any {
        // A declared no-argument constructor is preferred, private ones included.
        raw.declaredConstructors.firstOrNull { it.parameterTypes.isEmpty() }?.let {
            it.isAccessible = true
            return it.newInstance()
        }
        // Classes without a no-arg constructor (such as data classes) are allocated empty, then filled by field.
        val unsafeClass = Class.forName("sun.misc.Unsafe")
        // allocateInstance runs no constructor, so field initializers do not run and only the
        // fields present in the JSON get values.
        val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        return unsafeClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, raw)
    }

    private companion object {
        /**
         * The fallback type used when a type argument is missing or cannot be resolved.
         */
        val OBJECT = TypeRef(Any::class.java)
        val STRING = TypeRef(String::class.java)
    }
}
