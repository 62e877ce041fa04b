/*
 * Sends POST requests to the user API with the client identity as JSON body and a bearer access
 * token, and returns the HTTP response wrapped in a Result. Both endpoints share post, which
 * resolves the API base URI through the shared base-URI repository and adds the endpoint name as
 * the path. When no token is available the result is an UnauthorizedException Failure and no
 * request is sent. Any exception while building or executing the request is also returned as a
 * Failure.
 */
package com.zalsavel.android.auth.services

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.dto.RevisitResponsePayload
import com.zalsavel.android.auth.dto.UserConfigResponsePayload
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.repository.BaseUriRepository
import com.zalsavel.android.auth.token.TokenManager
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.Response
import com.zalsavel.android.net.request
import kotlin.reflect.KClass

/**
 * The user API: the signed-in user's config, and revisit (the client says it is back and hears
 * whether the config changed since its last visit).
 */
internal class ApiServiceImpl(
    private val httpClient: HttpClient,
    private val tokenManager: TokenManager,
    private val baseUriRepository: BaseUriRepository,
) : ApiService {

    override fun getConfigData(requestPayload: ClientInfo): Result<Response<UserConfigResponsePayload>> =
        post("config", requestPayload, UserConfigResponsePayload::class)

    override fun revisit(requestPayload: ClientInfo): Result<Response<RevisitResponsePayload>> =
        post("revisit", requestPayload, RevisitResponsePayload::class)

    private fun <T : Any> post(path: String, payload: ClientInfo, type: KClass<T>): Result<Response<T>> = try {
        // The token is read on every call, so after a logout the next call fails instead of
        // reusing an old token.
        val token = tokenManager.getAccessToken() ?: throw UnauthorizedException()
        val request = request {
            // The base URI lookup can itself fetch over the network on first use and throw, which
            // ends up in the Failure below.
            url = HttpUrl.parse(baseUriRepository.getBaseUri(BaseUriRepository.API)).newBuilder().pathSegments(path).build()
            method = HttpMethod.POST
            headers {
                header {
                    name = "Authorization"
                    value = "Bearer $token"
                }
            }
            jsonBody { entity(payload) }
        }
        // The type argument tells the HTTP client what class to deserialize the response body
        // into.
        Result.Success(httpClient.executeRequest(request, type))
    } catch (exception: Exception) {
        Result.Failure(exception)
    }
}
