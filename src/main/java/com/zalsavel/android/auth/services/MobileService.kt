package com.zalsavel.android.auth.services

import com.zalsavel.android.auth.Result
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.Response

/**
 * Contains method needed to return the service urls to the different services
 */

internal interface MobileService {
    /**
     * Gets a map of the service urls
     */
    fun getServiceUrls(accessToken: String): Result<Response<Map<String, List<String>>>>

    /**
     * Service factory.
     *
     * @param httpClient the HttpClient
     * @param isDebug whether the debug environment is used
     * @return MobileService instance
     */
    companion object {
        fun create(
            httpClient: HttpClient,
            isDebug: Boolean
        ): MobileService {
            // isDebug is stored as a private val, so only the zalsavel.services.url setting changes
            // the lookup host of this instance.
            return MobileServiceImpl(httpClient, isDebug)
        }
    }
}
