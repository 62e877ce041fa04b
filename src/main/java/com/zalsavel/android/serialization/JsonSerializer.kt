package com.zalsavel.android.serialization

interface JsonSerializer {

    fun serialize(obj: Any): String

    companion object {
        fun create(): JsonSerializer = JsonSerializerImpl()
        /**
         * Builds a new serializer on every call; keep one from create() to reuse it.
         */
        fun serialize(obj: Any): String = create().serialize(obj)
    }
}
