/*
 * Checks that InMemoryCookieJar returns cookies saved from one path of a host for a request to
 * another path of that host, in the order they were saved, including one saved without a Path
 * attribute.
 */
package com.zalsavel.android.qrc.util

import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test

class InMemoryCookieJarTest {

    @Test
    fun aSessionCookieGoesToOtherPathsOfTheHost() {
        val jar = InMemoryCookieJar()
        val start = "https://qrc.example.com/session".toHttpUrl()
        jar.saveFromResponse(start, listOf(Cookie.parse(start, "SESSION=abc; Path=/")!!))
        // "LB=1" has no Path, so okhttp gives it the directory of the request path: "/" for
        // "/session". It therefore still matches "/payment".
        jar.saveFromResponse(start, listOf(Cookie.parse(start, "LB=1")!!))

        val sent = jar.loadForRequest("https://qrc.example.com/payment?ref=1".toHttpUrl())

        assertEquals(listOf("SESSION=abc", "LB=1"), sent.map { "${it.name}=${it.value}" })
    }
}
