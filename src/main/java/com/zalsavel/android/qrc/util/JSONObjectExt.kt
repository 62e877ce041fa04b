package com.zalsavel.android.qrc.util

import org.json.JSONObject

/** Null when the key is missing or null; any other value is returned in its string form. */
fun JSONObject.getStringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

fun JSONObject.getLongOrNull(name: String): Long? = if (isNull(name)) null else getLong(name)

fun JSONObject.getDoubleOrNull(name: String): Double? = if (isNull(name)) null else getDouble(name)
