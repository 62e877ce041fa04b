/*
 * Sets a request builder to POST a multipart upload to a path resolved against the client's
 * service URL. The body comes from MultiPartBodyConfigurer, which in turn adds a single file part
 * through FilePartConfigurer.
 */
package com.zalsavel.payments.android.readers.core.network

import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.Request

import java.io.File

internal class UploadRequestConfigurer(
    private val client: NetworkClientImpl,
    private val path: String,
    private val name: String,
    private val file: File,
    private val fileName: String,
    private val contentType: String,
) : (Request.Builder) -> Unit {

    override fun invoke(builder: Request.Builder) {
        builder.url = HttpUrl.parse(client.serviceUrl.url(path))
        builder.method = HttpMethod.POST
        builder.multiPartBody(MultiPartBodyConfigurer(name, file, fileName, contentType))
    }
}
