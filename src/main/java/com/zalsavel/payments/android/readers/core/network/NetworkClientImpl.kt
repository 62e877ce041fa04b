/*
 * Sends JSON posts and file uploads to the readers service through the given HTTP client, building
 * each address from the looked-up base.
 */
package com.zalsavel.payments.android.readers.core.network

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.Response
import com.zalsavel.android.net.request
import java.io.File

/**
 * Talks to the readers service, whose address comes from the service lookup.
 */
internal class NetworkClientImpl(
    private val httpClient: HttpClient,
    val serviceUrl: ServiceUrl,
) {

    class ServiceUrl(private val base: String) {
        /**
         * Exactly one slash joins the parts: base a/ and path /b give a/b.
         */
        fun url(path: String): String = base.trimEnd('/') + "/" + path.trimStart('/')
    }

    fun post(path: String, json: String): Response<String> =
        httpClient.executeRequest(request(JsonRequestConfigurer(this, path, json)))

    fun upload(path: String, name: String, file: File, fileName: String, contentType: String): Response<String> =
        httpClient.executeRequest(request(UploadRequestConfigurer(this, path, name, file, fileName, contentType)))

    companion object {
        // Takes the first of the looked-up addresses, which throws on an empty list; a failed
        // lookup is returned unchanged.
        fun create(auth: ZettleAuth, httpClient: HttpClient): Result<NetworkClientImpl> =
            when (val urls = auth.getServiceUrls("readers")) {
                is Result.Success -> Result.Success(NetworkClientImpl(httpClient, ServiceUrl(urls.data.urls.first())))
                is Result.Failure -> urls
            }
    }
}
