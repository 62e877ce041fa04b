package com.zalsavel.android.sdk.core.context

/**
 * Registry key: the registered type together with a namespace, so one type can be registered once
 * per namespace (e.g. per payment type).
 */
data class KeyTag(val type: Class<*>, val namespace: String)
