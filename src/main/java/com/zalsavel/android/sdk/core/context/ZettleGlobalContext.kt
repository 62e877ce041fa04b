package com.zalsavel.android.sdk.core.context

/**
 * Process-wide registry of SDK services. Registrations made through [initialize]'s builder take
 * effect at once; a second registration under the same key replaces the first.
 */
object ZettleGlobalContext {

    private sealed class Definition {
        abstract fun resolve(parameters: Parameters): Any?

        class Single(private val init: (ZettleGlobalContext, Parameters) -> Any?) : Definition() {
            private var created = false
            private var instance: Any? = null

            override fun resolve(parameters: Parameters): Any? {
                if (!created) {
                    instance = init(ZettleGlobalContext, parameters)
                    created = true
                }
                return instance
            }
        }

        class Factory(private val init: (ZettleGlobalContext, Parameters) -> Any?) : Definition() {
            override fun resolve(parameters: Parameters): Any? = init(ZettleGlobalContext, parameters)
        }
    }

    private val definitions = mutableMapOf<KeyTag, Definition>()

    fun initialize(): Builder = Builder()

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: KeyTag, parameters: (() -> List<Any?>)? = null): T = synchronized(this) {
        val definition = definitions[key] ?: throw IllegalStateException("Nothing registered for $key")
        definition.resolve(Parameters(parameters?.invoke() ?: emptyList())) as T
    }

    class Builder internal constructor() {
        /** [init] runs on the first lookup; every lookup then gets that same instance. */
        fun <T> single(key: KeyTag, init: (ZettleGlobalContext, Parameters) -> T) {
            register(key, Definition.Single(init))
        }

        /** [init] runs on every lookup, with the parameters that lookup supplies. */
        fun <T> factory(key: KeyTag, init: (ZettleGlobalContext, Parameters) -> T) {
            register(key, Definition.Factory(init))
        }

        private fun register(key: KeyTag, definition: Definition) = synchronized(ZettleGlobalContext) {
            definitions[key] = definition
        }
    }

    class Parameters internal constructor(private val values: List<Any?>) {
        @Suppress("UNCHECKED_CAST")
        fun <T> elementAt(index: Int): T = values[index] as T
    }
}
