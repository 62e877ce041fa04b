package com.zalsavel.android.auth.repository

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.services.BaseService
import java.io.IOException

/**
 * The base URIs of the sign-in ([OAUTH]) and user API ([API]) servers, asked from the base-URL
 * service once and kept.
 */
class BaseUriRepository internal constructor(private val baseService: BaseService) {
    private var baseUrls: Map<String, List<String>>? = null

    @Synchronized
    internal fun getBaseUri(name: String): String {
        val urls = baseUrls ?: when (val result = baseService.getBaseUrls()) {
            is Result.Success -> result.data.body.takeIf { result.data.isSuccessful }
                ?: throw IOException("Base URLs: HTTP ${result.data.code}")
            is Result.Failure -> throw result.throwable
        }.also { baseUrls = it }
        return urls[name]?.firstOrNull() ?: throw NoSuchElementException("No base URL for $name")
    }

    internal companion object {
        const val OAUTH = "oauth"
        const val API = "api"
    }
}
