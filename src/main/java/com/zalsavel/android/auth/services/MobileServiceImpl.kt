/*
 * Fetches a map of service URLs from a lookup host by sending a GET to its "serviceurls" path with
 * the access token as a Bearer header, then deserializing the JSON body into string lists keyed by
 * name. Any exception raised while parsing the URL, building the request or executing it is
 * returned as Result.Failure rather than thrown.
 */
package com.zalsavel.android.auth.services

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.servicesUrlSetting
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.Response
import com.zalsavel.android.net.request
import com.zalsavel.android.serialization.JsonDeserializer

internal class MobileServiceImpl(
    private val httpClient: HttpClient,
    private val isDebug: Boolean
) : MobileService {

    /**
     * This is a getter, not a stored URL: the zalsavel.services.url setting, when set, replaces
     * the host that isDebug picks.
     */
    val baseUrl: String get() = servicesUrlSetting() ?: if (isDebug) DEBUG_URL else RELEASE_URL

    override fun getServiceUrls(accessToken: String): Result<Response<Map<String, List<String>>>> {
        return try {
            val request = request {
                // baseUrl is evaluated anew on each call, so a change to the setting applies to
                // the next request.
                url = HttpUrl.parse(baseUrl)
                    .newBuilder()
                    .pathSegments("serviceurls")
                    .build()

                method = HttpMethod.GET

                headers {
                    header {
                        name = "Authorization"
                        value = "Bearer $accessToken"
                    }
                }
            }

            // The anonymous TypeWrapper subclass carries the full generic map type for the
            // deserializer.
            val response = httpClient.executeRequest(
                request,
                object : JsonDeserializer.TypeWrapper<Map<String, List<String>>>() {}
            )
            Result.Success(response)
        } catch (exception: Exception) {
            Result.Failure(throwable = exception)
        }
    }

    companion object {
        const val DEBUG_URL = "https://service-lookup.izettletest.com/"
        const val RELEASE_URL = "https://service-lookup.zalsavel.com/"
    }
}
