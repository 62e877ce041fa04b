/*
 * Immutable request built through a DSL. The Builder collects a url, a method, headers and one
 * body, and each body helper replaces any body set before it. build copies the headers, so later
 * builder calls don't change a built request, and it fails when no url is set.
 */
package com.zalsavel.android.net

class Request private constructor(
    val url: HttpUrl,
    val method: HttpMethod,
    val headers: Headers,
    val body: RequestBody?
) {

    @RequestDsl
    class Builder {
        var url: HttpUrl? = null
        var method: HttpMethod = HttpMethod.GET
        var body: RequestBody? = null
        /**
         * The headers block may be called several times, and values accumulate across calls.
         */
        private val headerValues = Headers()

        fun headers(block: Headers.Builder.() -> Unit) {
            Headers.Builder(headerValues).apply(block)
        }

        fun jsonBody(block: JsonBody.Builder.() -> Unit) {
            body = JsonBody.Builder().apply(block).build()
        }

        fun textBody(block: TextBody.Builder.() -> Unit) {
            body = TextBody.Builder().apply(block).build()
        }

        fun multiPartBody(block: MultiPartBody.Builder.() -> Unit) {
            body = MultiPartBody.Builder().apply(block).build()
        }

        /**
         * The body's content type is sent as the Content-Type header unless one was given.
         */
        fun build(): Request {
            val headers = Headers().apply { putAll(headerValues) }
            // The check ignores case, so a caller's "content-type" wins. Otherwise jsonBody adds
            // "application/json; charset=UTF-8".
            body?.let { if (headers.keys.none { it.equals("Content-Type", true) }) headers["Content-Type"] = listOf(it.contentType.displayName) }
            return Request(requireNotNull(url) { "url must not be null" }, method, headers, body)
        }
    }
}

/**
 * DSL entry point: runs the block on a new Builder and builds at once.
 */
fun request(block: Request.Builder.() -> Unit): Request = Request.Builder().apply(block).build()
