/*
 * Sets a request builder to POST a JSON string to a path resolved against the client's service
 * URL, with the body typed as application/json.
 */
package com.zalsavel.payments.android.readers.core.network

import com.zalsavel.android.net.ContentType
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.Request
import com.zalsavel.android.net.RequestBody

import java.io.InputStream

internal class JsonRequestConfigurer(
    private val client: NetworkClientImpl,
    private val path: String,
    private val json: String
) : (Request.Builder) -> Unit {

    override fun invoke(builder: Request.Builder) {
        builder.url = HttpUrl.parse(client.serviceUrl.url(path))
        builder.method = HttpMethod.POST
        builder.body = object : RequestBody {
            override val contentType: ContentType = ContentType.APPLICATION_JSON
            // A getter, so each read builds a fresh stream over the JSON's UTF-8 bytes and the
            // body can be read more than once.
            override val inputStream: InputStream
                get() = json.toByteArray().inputStream()
        }
    }
}
