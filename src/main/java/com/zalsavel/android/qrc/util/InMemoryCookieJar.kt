package com.zalsavel.android.qrc.util

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Simple in-memory cookie jar implementation. THIS IS NOT THREAD SAFE!
 */
class InMemoryCookieJar : CookieJar {
    private val cookies: MutableMap<String, List<Cookie>> = mutableMapOf()

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Cookies are keyed by host and sent with every request whose URL they match (path,
        // secure). An unknown host yields an empty list.
        return cookies[url.host]?.filter { it.matches(url) } ?: listOf()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A cookie replaces the one of the same name saved earlier for this host; the others stay.
        this.cookies[url.host] = this.cookies[url.host].orEmpty().filterNot { old -> cookies.any { it.name == old.name } } + cookies
    }
}
