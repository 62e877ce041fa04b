/*
 * Defines a service contract with two calls, each sending a ClientInfo payload and returning a
 * Result that wraps an HTTP Response, plus a factory that builds the implementation.
 */
package com.zalsavel.android.auth.services

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.dto.RevisitResponsePayload
import com.zalsavel.android.auth.dto.UserConfigResponsePayload
import com.zalsavel.android.auth.repository.BaseUriRepository
import com.zalsavel.android.auth.token.TokenManager
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.Response

interface ApiService {

    fun getConfigData(requestPayload: ClientInfo): Result<Response<UserConfigResponsePayload>>

    fun revisit(requestPayload: ClientInfo): Result<Response<RevisitResponsePayload>>

    companion object {
        // Passes the given client, token manager and base URI repository to ApiServiceImpl, so
        // callers depend only on this interface.
        fun create(
            httpClient: HttpClient,
            tokenManager: TokenManager,
            baseUriRepository: BaseUriRepository
        ): ApiService = ApiServiceImpl(httpClient, tokenManager, baseUriRepository)
    }
}
