package com.zalsavel.android.commons.util

/**
 * Flags that the host sets from outside the SDK.
 */
interface ExternalConfig {
    fun getBoolean(key: String, default: Boolean): Boolean

    companion object {
        /** Reads system properties, so a run sets a flag with -Dkey=true. */
        fun create(): ExternalConfig = object : ExternalConfig {
            override fun getBoolean(key: String, default: Boolean): Boolean =
                System.getProperty(key)?.toBooleanStrictOrNull() ?: default
        }
    }
}
