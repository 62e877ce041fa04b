/*
 * Fetches the base-URL table, which maps service names to lists of URLs, with one GET to baseurls
 * on a fixed lookup host. The host comes from the services URL system property when it is set, and
 * otherwise from the debug or release constant. The getter reads the property again on every call.
 * Exceptions are returned as a Failure.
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

internal class BaseServiceImpl(
    private val httpClient: HttpClient,
    private val isDebug: Boolean
) : BaseService {

    val baseUrl: String get() = servicesUrlSetting() ?: if (isDebug) DEBUG_URL else RELEASE_URL

    override fun getBaseUrls(): Result<Response<Map<String, List<String>>>> = try {
        val request = request {
            url = HttpUrl.parse(baseUrl).newBuilder().pathSegments("baseurls").build()
            method = HttpMethod.GET
        }
        // An anonymous TypeWrapper subclass keeps the generic Map type for the deserializer, which
        // a plain class literal would lose through erasure.
        Result.Success(httpClient.executeRequest(request, object : JsonDeserializer.TypeWrapper<Map<String, List<String>>>() {}))
    } catch (exception: Exception) {
        Result.Failure(throwable = exception)
    }

    companion object {
        const val DEBUG_URL = "https://base-urls.zalsaveltest.com/"
        const val RELEASE_URL = "https://base-urls.zalsavel.com/"
    }
}
