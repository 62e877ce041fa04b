package com.zalsavel.android.auth.services

import com.zalsavel.android.auth.Result
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.Response

/**
 * Contains method needed to return the base url for the client authentication method.
 */

internal interface BaseService {
    /**
     * Gets a map of the base urls
     */
    fun getBaseUrls(): Result<Response<Map<String, List<String>>>>

    /**
     * Service factory.
     *
     * @param httpClient the HttpClient
     * @param isDebug whether the debug environment is used
     * @return BaseService instance
     */
    companion object {
        // The environment choice is made once, at creation, so callers needing the other
        // environment must create another service.
        fun create(
            httpClient: HttpClient,
            isDebug: Boolean
        ): BaseService {
            // Callers receive only the interface, so they depend on getBaseUrls alone.
            return BaseServiceImpl(httpClient, isDebug)
        }
    }
}
