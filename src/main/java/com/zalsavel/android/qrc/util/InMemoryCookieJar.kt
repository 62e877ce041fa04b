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
        // Cookies are keyed by the full URL string, so they come back only for a request to
        // exactly the same URL. An unknown URL yields an empty list.
        return cookies[url.toString()] ?: listOf()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Replaces, and does not merge, any cookies saved earlier for this URL. An empty list
        // clears them.
        this.cookies[url.toString()] = cookies
    }
}
