package com.zalsavel.android.net

import java.net.URI
import java.net.URL

class HttpUrl private constructor(private val uri: URI) {

    val scheme: String? get() = uri.scheme

    fun toURL(): URL = uri.toURL()

    fun newBuilder() = Builder(uri)

    override fun toString() = uri.toString()

    class Builder internal constructor(private var uri: URI) {

        /**
         * Appends one or more "/"-separated segments to the path.
         */
        fun pathSegments(pathSegments: String) = apply {
            val path = uri.path.orEmpty().trimEnd('/') + "/" + pathSegments.trimStart('/')
            uri = URI(uri.scheme, uri.rawAuthority, path, uri.query, uri.fragment)
        }

        fun build() = HttpUrl(uri)
    }

    companion object {
        /**
         * Throws [java.net.URISyntaxException] or [IllegalArgumentException] for a text that is no absolute URL.
         */
        @JvmStatic
        fun parse(url: String): HttpUrl = HttpUrl(URI(url).also { require(it.isAbsolute) { "not an absolute URL: $url" } })
    }
}
