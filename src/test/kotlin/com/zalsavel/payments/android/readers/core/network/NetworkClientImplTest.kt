/*
 * Creates NetworkClientImpl from ZettleAuth and an httpClient by unwrapping the Success result. It
 * then checks the requests recorded by StandIns.readers. A JSON post reaches the /readers prefix
 * with its body unchanged. An upload goes out as multipart form data, and its part carries the
 * field name, file name, a content type with UTF-8 charset and the file's text.
 */
package com.zalsavel.payments.android.readers.core.network

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.net.httpClient
import device.Host
import standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NetworkClientImplTest {

    @Test
    fun `posts JSON and uploads a file to the readers service the lookup names`() {
        Host.ready()
        // The cast throws ClassCastException if create returned anything other than Success.
        val client = (NetworkClientImpl.create(ZettleAuth.instance, httpClient {}) as Result.Success).data

        val json = """{"reader":"00:11:22:33:44:55","firmware":"2.1"}"""
        assertEquals(200, client.post("/firmware/check", json).code)
        val posted = StandIns.readers.received.last()
        assertEquals("POST /readers/firmware/check", "${posted.method} ${posted.path}")
        assertTrue(posted.contentType!!.startsWith("application/json"))
        assertEquals(json, String(posted.body))

        val file = File.createTempFile("reader", ".log").apply { writeText("boot ok\n") }
        assertEquals(200, client.upload("logs", "log", file, "reader.log", "text/plain").code)
        val uploaded = StandIns.readers.received.last()
        val body = String(uploaded.body)
        assertEquals("POST /readers/logs", "${uploaded.method} ${uploaded.path}")
        assertTrue(uploaded.contentType!!.startsWith("multipart/form-data"))
        // Part headers and body are separated by CRLF CRLF and the part ends with CRLF, so the
        // file text "boot ok\n" sits between them.
        assertTrue(body, body.contains("name=\"log\"; filename=\"reader.log\"\r\nContent-Type: text/plain; charset=UTF-8"))
        assertTrue(body, body.contains("\r\n\r\nboot ok\n\r\n"))
    }
}
