package com.zalsavel.android.qrc.network

import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.payments.android.readers.core.network.extensions.toAuthScopes
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Belongs in the OkHttpClient handed to VenmoQrcSDK.init: points the placeholder host "qrc_service" at the QR code
 * service's URL from [auth]'s service lookup, and signs every request with an access token for the request's
 * [Scope] tag (Scope.Payment when untagged).
 */
class QrcServiceInterceptor(private val auth: ZettleAuth) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val scope = request.tag(Scope::class.java) ?: Scope.Payment
        val url = if (request.url.host == SERVICE_HOST) resolve(request.url) else request.url
        val token = auth.getAccessTokenOrNull(*scope.toAuthScopes())
        return chain.proceed(
            request.newBuilder()
                .url(url)
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
        )
    }

    private fun resolve(url: HttpUrl): HttpUrl {
        val base = auth.getServiceUrls(SERVICE_NAME).getOrNull()?.urls?.firstOrNull()
            ?: throw IOException("No URL for service $SERVICE_NAME")
        return base.toHttpUrl().newBuilder()
            .apply { url.pathSegments.forEach { addPathSegment(it) } }
            .encodedQuery(url.encodedQuery)
            .build()
    }

    private companion object {
        const val SERVICE_HOST = "qrc_service"
        const val SERVICE_NAME = "qrc"
    }
}
