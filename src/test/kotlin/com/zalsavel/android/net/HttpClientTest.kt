/*
 * Tests HttpClient against a MockWebServer on loopback. It covers interceptor order, JSON request
 * and response bodies, an async request that gets a 404 with only an error body, multipart
 * encoding, a 401 answered by the authenticator, and cookies that are stored and sent back. It
 * also checks that clients made with newBuilder keep the authenticator and the cookie storage.
 * Responses are queued in order and taken in order, so the order of requests in each test matters.
 */
package com.zalsavel.android.net

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class HttpClientTest {

    data class Greeting(val text: String, val count: Int)

    /**
     * Port 0 picks a free port; url() reads it back.
     */
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun tearDown() = server.shutdown()

    /**
     * "greetings/today" gives the path /greetings/today.
     */
    private fun url(path: String) = HttpUrl.parse("http://127.0.0.1:${server.port}/").newBuilder().pathSegments(path).build()

    @Test
    fun sendsRequestsThroughInterceptorsAndTypesTheResponse() {
        val seen = mutableListOf<String>()
        // Each interceptor records its name and the method, then passes the request on unchanged.
        fun named(name: String) = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response<String> {
                seen += name + " " + chain.request.method
                return chain.proceed(chain.request)
            }
        }
        val client = httpClient { interceptors = mutableListOf(named("first"), named("second")) }
        server.enqueue(MockResponse().setBody("""{"text":"hi","count":2}"""))
        // The second queued response is for the async request.
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing\npage"))

        val response = client.executeRequest(request {
            url = url("greetings/today")
            method = HttpMethod.POST
            headers { header { name = "X-Test"; value = "1" } }
            jsonBody { entity = Greeting("hello", 1) }
        }, Greeting::class)
        val async = CompletableFuture<Response<String>>()
        // Takes a request builder, a success callback and a failure callback; the future gets the
        // response.
        client.executeRequestAsync({ request { url = url("other") } }, { async.complete(it) }, { async.completeExceptionally(it) })

        assertEquals(Greeting("hi", 2), response.body)
        // take(2) keeps only the synchronous call's two entries; the async request goes through
        // the interceptors after them.
        assertEquals(listOf("first POST", "second POST"), seen.take(2))
        val recorded = server.takeRequest()
        assertEquals("/greetings/today", recorded.path)
        assertEquals("1", recorded.getHeader("X-Test"))
        assertEquals("application/json; charset=UTF-8", recorded.getHeader("Content-Type"))
        assertEquals("""{"text":"hello","count":1}""", recorded.body.readUtf8())
        val failed = async.get(5, TimeUnit.SECONDS)
        assertEquals(404, failed.code)
        // On a 404, body stays null and the raw text is in errorBody.
        assertNull(failed.body)
        assertEquals("missing\npage", failed.errorBody)
    }

    @Test
    fun writesMultipartBodies() {
        val file = File.createTempFile("log", ".bin").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        server.enqueue(MockResponse())

        httpClient {}.executeRequest(request {
            url = url("upload")
            method = HttpMethod.POST
            multiPartBody {
                field { name = "kind"; value = "log" }
                file { name = "data"; this.file = file; fileName = "reader.log" }
            }
        })

        val recorded = server.takeRequest()
        // The boundary is read out of the header, then the whole header is checked against the
        // expected form.
        val boundary = recorded.getHeader("Content-Type")!!.substringAfter("boundary=\"").removeSuffix("\"")
        assertEquals("multipart/form-data; boundary=\"$boundary\"", recorded.getHeader("Content-Type"))
        // Each part is CRLF-delimited. The text field is sent as text/plain UTF-8, and the file as
        // binary octet-stream with its three bytes. The body ends with --boundary--.
        assertEquals(
            "--$boundary\r\nContent-Disposition: form-data; name=\"kind\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nlog\r\n" +
                "--$boundary\r\nContent-Disposition: form-data; name=\"data\"; filename=\"reader.log\"\r\n" +
                "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n\u0001\u0002\u0003\r\n" +
                "--$boundary--",
            recorded.body.readUtf8()
        )
    }

    @Test
    fun answersA401WithTheAuthenticatorsRequestAlsoAfterNewBuilder() {
        val authenticator = object : Authenticator {
            // Retries once with a bearer header. A 401 on a request that already carries
            // Authorization gives null, which ends the retries.
            override fun authenticate(response: Response<*>): Request? =
                if (response.request.headers.containsKey("Authorization")) null
                else request {
                    url = response.request.url
                    headers { header { name = "Authorization"; value = "Bearer fresh" } }
                }
        }
        // Built through newBuilder to check that the authenticator is kept.
        val client = httpClient { this.authenticator = authenticator }.newBuilder().build()
        // The first call gets 401 then ok; the second gets 401 twice.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("ok"))
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(401))

        val response = client.executeRequest(request { url = url("me") })
        val refused = client.executeRequest(request { url = url("me") })

        assertEquals("ok", response.body)
        assertEquals(401, response.priorResponse?.code)
        assertNull(server.takeRequest().getHeader("Authorization"))
        assertEquals("Bearer fresh", server.takeRequest().getHeader("Authorization"))
        assertEquals(401, refused.code)
        // Two requests per call: the second call gives up after its retried request also gets 401.
        assertEquals(4, server.requestCount)
    }

    @Test
    fun storesCookiesAndSendsThemBack() {
        val storage = object : CookiesStorage {
            var cookies = listOf<HttpCookie>()
            override fun load() = cookies
            override fun save(cookies: List<HttpCookie>) {
                this.cookies = cookies
            }
        }
        // The storage keeps cookies in memory, so the test can read what was saved.
        val client = httpClient { cookiesStorage = storage }
        server.enqueue(MockResponse().addHeader("Set-Cookie", "session=abc; Path=/"))
        server.enqueue(MockResponse())

        client.executeRequest(request { url = url("login") })
        // A client built from newBuilder still loads cookies from the same storage.
        client.newBuilder().build().executeRequest(request { url = url("account") })

        assertEquals(listOf("session" to "abc"), storage.cookies.map { it.name to it.value })
        // The first request had no cookie; orEmpty turns a missing header into "".
        assertEquals("", server.takeRequest().getHeader("Cookie").orEmpty())
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))
    }
}
