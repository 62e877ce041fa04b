package com.zalsavel.android.net

import java.net.CookieManager
import java.net.CookieStore

/**
 * A [CookieStore] filled from [storage] with its unexpired cookies; [commit] writes the store back.
 */
internal class CookiesStorageWrapper(
    private val storage: CookiesStorage
) : CookieStore by CookieManager().cookieStore {

    init {
        // Version 0: sent back as a plain "name=value", as the server set it.
        storage.load().filterNot { it.hasExpired() }.forEach { add(null, it.toNetCookie().apply { version = 0 }) }
    }

    fun commit() {
        storage.save(cookies.map { it.toHttpCookie() })
    }

    private fun java.net.HttpCookie.toHttpCookie() = HttpCookie(
        name = name,
        value = value,
        expiresAt = if (maxAge < 0) HttpCookie.EXPIRATION_DATE_UNSPECIFIED else System.currentTimeMillis() + maxAge * 1000,
        domain = domain,
        path = path,
        secure = secure
    )
}
