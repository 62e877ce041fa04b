package com.zalsavel.android.net

/**
 * Keeps the cookies of a [HttpClient] between requests.
 */
interface CookiesStorage {
    fun load(): List<HttpCookie>

    fun save(cookies: List<HttpCookie>)
}
