/*
 * Media type with an optional charset, rendered as a Content-Type header value, plus shared
 * instances for JSON, UTF-8 text and raw bytes.
 */
package com.zalsavel.android.net

import java.nio.charset.Charset

class ContentType(val mediaType: String, val charset: Charset?) {

    /**
     * The Content-Type header value, e.g. "application/json; charset=UTF-8".
     */
    val displayName: String = if (charset == null) mediaType else "$mediaType; charset=${charset.name()}"

    /**
     * Lets a ContentType go straight into string templates as the header value.
     */
    override fun toString() = displayName

    companion object {
        @JvmField
        val APPLICATION_JSON = ContentType("application/json", Charsets.UTF_8)
        @JvmField
        val TEXT_PLAIN_UTF_8 = ContentType("text/plain", Charsets.UTF_8)
        @JvmField
        val APPLICATION_OCTET_STREAM = ContentType("application/octet-stream", null)
    }
}
