/*
 * Reflection helpers that test a Class by the Java types it is assignable to, and collect fields,
 * methods and type arguments. Collection checks accept subclasses and implementations, so
 * LinkedHashSet passes isHashSet, isSet and isCollection alike. Number and Boolean checks test
 * both the primitive and the boxed class.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.LinkedList
import java.util.TreeMap

/**
 * Returns the first match in allFields, so a subclass field hides a superclass field of the same
 * name.
 */
fun Class<*>.findField(name: String): Field? = allFields.find { it.name == name }
/**
 * Walks only the superclass chain, declared members first, and stops where superclass is null
 * (Object or an interface), so interface members are never added.
 */
val Class<*>.allFields: Array<Field> get() = declaredFields + (superclass?.allFields ?: emptyArray())
val Class<*>.allMethods: Array<Method> get() = declaredMethods + (superclass?.allMethods ?: emptyArray())

/**
 * A plain Class is not a ParameterizedType and yields an empty array, e.g. List<String> gives
 * [String] but ArrayList::class.java gives [].
 */
val Type.genericTypeArguments: Array<Type> get() = (this as? ParameterizedType)?.actualTypeArguments ?: emptyArray()

fun Class<*>.isArrayList() = ArrayList::class.java.isAssignableFrom(this)
fun Class<*>.isBigDecimal() = BigDecimal::class.java.isAssignableFrom(this)
/**
 * Boolean::class.java is the primitive boolean class, so the boxed java.lang.Boolean must be
 * checked separately.
 */
fun Class<*>.isBoolean() = Boolean::class.java.isAssignableFrom(this) || java.lang.Boolean::class.java.isAssignableFrom(this)
fun Class<*>.isCollection() = Collection::class.java.isAssignableFrom(this)
fun Class<*>.isDouble() = Double::class.java.isAssignableFrom(this) || java.lang.Double::class.java.isAssignableFrom(this)
fun Class<*>.isFloat() = Float::class.java.isAssignableFrom(this) || java.lang.Float::class.java.isAssignableFrom(this)
fun Class<*>.isHashMap() = HashMap::class.java.isAssignableFrom(this)
fun Class<*>.isHashSet() = HashSet::class.java.isAssignableFrom(this)
fun Class<*>.isInt() = Int::class.java.isAssignableFrom(this) || java.lang.Integer::class.java.isAssignableFrom(this)
fun Class<*>.isIterable() = Iterable::class.java.isAssignableFrom(this)
fun Class<*>.isLinkedHashSet() = LinkedHashSet::class.java.isAssignableFrom(this)
fun Class<*>.isLinkedList() = LinkedList::class.java.isAssignableFrom(this)
fun Class<*>.isList() = List::class.java.isAssignableFrom(this)
fun Class<*>.isLong() = Long::class.java.isAssignableFrom(this) || java.lang.Long::class.java.isAssignableFrom(this)
fun Class<*>.isMap() = Map::class.java.isAssignableFrom(this)
/**
 * Kotlin's List and MutableList both map to java.util.List, so this matches exactly the classes
 * isList does.
 */
fun Class<*>.isMutableList() = List::class.java.isAssignableFrom(this)
fun Class<*>.isMutableMap() = Map::class.java.isAssignableFrom(this)
fun Class<*>.isMutableSet() = Set::class.java.isAssignableFrom(this)
fun Class<*>.isSet() = Set::class.java.isAssignableFrom(this)
fun Class<*>.isShort() = Short::class.java.isAssignableFrom(this) || java.lang.Short::class.java.isAssignableFrom(this)
fun Class<*>.isString() = String::class.java.isAssignableFrom(this)
fun Class<*>.isTreeMap() = TreeMap::class.java.isAssignableFrom(this)
