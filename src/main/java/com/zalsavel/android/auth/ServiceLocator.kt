package com.zalsavel.android.auth

import kotlin.reflect.KProperty

/**
 * Instances registered by type, so that components the system creates (activities) can reach
 * them. Among several entries of a type the one with the highest priority wins.
 */
object ServiceLocator {
    val services: MutableMap<Class<*>, MutableList<ServiceInfo>> = java.util.concurrent.ConcurrentHashMap()

    internal fun <T : Any> register(type: Class<T>, instance: T) {
        services[type] = mutableListOf(ServiceInfo(0, instance))
    }
}

class ServiceInfo(val priority: Int, val instance: Any)

class ServiceLocatorDelegate<T>(private val type: Class<T>) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val info = ServiceLocator.services[type]?.maxByOrNull { it.priority }
            ?: throw IllegalStateException("${type.name} is not registered")
        return type.cast(info.instance)
    }
}
