/*
 * Sends HTTP requests over HttpURLConnection by running each one through an interceptor chain
 * whose last element, appended at construction, opens the connection. That step sets timeouts,
 * method, headers and cookies from the optional storage, writes any body, and reads either the
 * success stream or the error stream into a String. On a 401, the authenticator may return a new
 * request, which is executed with the earlier response linked as prior. Typed variants deserialize
 * the String body, async variants run the same calls on the executor, and the builder copies
 * settings into new clients.
 */
package com.zalsavel.android.net

import com.zalsavel.android.serialization.JsonDeserializer
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URISyntaxException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.concurrent.Executor
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

/**
 * The default implementation of a [HttpClient].
 *
 * @param connectTimeout Connection timeout in milliseconds.
 * @param readTimeout Read timeout in milliseconds.
 * @param interceptors Interceptors.
 * @param sslSocketFactory SSL socket factory.
 * @param trustManager Trust manager for the HTTP client
 * @param jsonDeserializer JsonDeserializer to deserialize the response body.
 * @param executor An executor.
 * @param connectionFactory [HttpURLConnection] factory.
 */
internal class HttpClientImpl(
    override val connectTimeout: Long,
    override val readTimeout: Long,
    override val interceptors: MutableList<Interceptor>,
    override val sslSocketFactory: SSLSocketFactory?,
    override val trustManager: X509TrustManager?,
    override val cookiesStorage: CookiesStorage?,
    override val authenticator: Authenticator?,
    private val jsonDeserializer: JsonDeserializer = JsonDeserializer.create(),
    private val executor: Executor = httpClientExecutor.value,
    private val connectionFactory: (Request) -> HttpURLConnection = { request ->
        val connection = request.url.toURL().openConnection() as HttpURLConnection
        if (connection is HttpsURLConnection && sslSocketFactory != null && trustManager != null) {
            // The custom socket factory is used only for HTTPS connections when both the factory
            // and the trust manager are set; otherwise the connection keeps its default factory.
            connection.sslSocketFactory = sslSocketFactory
        }
        connection
    }
) : HttpClient {

    // final interceptor in the chain is the one responsible for initiating the network call
    init {
        // The interceptors list is modified in place, so whoever passed it in sees the appended
        // CallServerInterceptor too.
        addCallServerInterceptor()
    }

    // CallServerInterceptor is an inner class bound to the client that created it. A list copied
    // from another client through newBuilder already holds that client's instance, so every such
    // instance is dropped and one bound to this client is appended last.
    private fun addCallServerInterceptor() {
        // double check that there's no other CallServerInterceptor in the list of interceptors
        val iterator = interceptors.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item is CallServerInterceptor) {
                // Removing through the iterator lets entries be deleted during the traversal
                // without a ConcurrentModificationException.
                iterator.remove()
            }
        }
        this.interceptors.add(CallServerInterceptor())
    }

    // Only a 401 leads to a follow-up. A missing authenticator, or one that returns null, ends the
    // sequence.
    private fun followUp(response: Response<*>): Request? {
        return when (response.code) {
            401 -> authenticator?.authenticate(response)
            else -> null
        }
    }

    // The body is read whole, line terminators included.
    private fun readInputStream(inputStream: InputStream?): String? {
        if (inputStream == null) return null

        // use closes the reader and with it the underlying stream once the text is read.
        return BufferedReader(InputStreamReader(inputStream)).use { it.readText() }
    }

    // Only POST and PUT open the output side; every other method gets false.
    private fun willDoOutput(request: Request): Boolean =
        when (request.method) {
            HttpMethod.POST, HttpMethod.PUT -> true
            else -> false
        }

    @Throws(IOException::class, URISyntaxException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    override fun executeRequest(request: Request): Response<String> {
        // The chain starts at the first interceptor. The terminal one calls the two-argument
        // overload with a null prior response.
        return InterceptorChain(interceptors, request = request).proceed(request)
    }

    @Throws(IOException::class, URISyntaxException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    internal fun executeRequest(request: Request, priorResponse: Response<String>?): Response<String> {
        if (request.url.scheme == "https" && sslSocketFactory != null && trustManager != null) {
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(trustManager), SecureRandom())
        }

        // The wrapper is created per call, and commit further down writes the cookies it gathered
        // back to storage.
        val cookiesStorageWrapper = when {
            cookiesStorage != null -> CookiesStorageWrapper(cookiesStorage)
            else -> null
        }
        val cookiesManager = cookiesStorageWrapper?.let {
            // ACCEPT_ORIGINAL_SERVER makes the manager reject cookies whose domain does not match
            // the responding host.
            CookieManager(it, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }

        val connection = this.connectionFactory(request)
        connection.apply {
            // Settings
            doInput = true // Allow Inputs
            doOutput = willDoOutput(request) // Allow Outputs
            instanceFollowRedirects = true
            requestMethod = request.method.value
            // HttpURLConnection takes its timeouts as Int milliseconds, so the Long values are
            // narrowed here.
            connectTimeout = this@HttpClientImpl.connectTimeout.toInt()
            readTimeout = this@HttpClientImpl.readTimeout.toInt()
            useCaches = true

            // headers
            request.headers.asSequence()
                .forEach {
                    // Multi-valued headers are sent as one comma-joined value, so ["a", "b"]
                    // becomes "a,b".
                    setRequestProperty(it.key, it.value.joinToString(","))
                }

            // we need to set header fields also for cookie authentication (common headers + manually added)
            cookiesManager?.let {
                // The stored cookies are applied after the request headers. Because
                // setRequestProperty replaces an earlier value, a manually set header with the
                // same name, such as Cookie, is overwritten.
                it.get(url.toURI(), emptyMap())?.asSequence()?.forEach {
                    setRequestProperty(it.key, it.value.joinToString(","))
                }
            }

            // body
            request.body?.let { body ->
                val contentLength: Int = body.inputStream.available()
                setRequestProperty("Content-Length", contentLength.toString())

                // Getting outputStream connects the request, and the whole body is read into
                // memory before it is written.
                outputStream.write(body.inputStream.readBytes())
            }
        }

        // Reading responseCode sends the request if it has not been sent yet, for example for a
        // GET with no body.
        val responseCode = connection.responseCode
        // At most one of body and errorBody is filled. A 404, for instance, leaves body null and
        // puts the error text in errorBody, which is also null when the connection has no error
        // stream.
        val responseBody = when (responseCode in 200..299) {
            true -> readInputStream(connection.inputStream)
            else -> null
        }
        val errorBody = when (responseCode in 200..299) {
            true -> null
            else -> readInputStream(connection.errorStream)
        }

        // store the cookies
        cookiesManager?.put(connection.url.toURI(), connection.headerFields)

        // commit the cookies to storage
        cookiesStorageWrapper?.commit()

        val response = Response(
            code = responseCode,
            body = responseBody,
            errorBody = errorBody,
            headers = Headers().apply {
                putAll(connection.headerFields)
            },
            request = request,
            priorResponse = priorResponse
        )

        // Each follow-up recurses with the current response as its prior, so a 401 followed by a
        // retry that returns 200 gives a 200 response whose priorResponse is the 401. Follow-up
        // requests skip the interceptors because this overload is called directly.
        return followUp(response)?.let { executeRequest(it, response) } ?: response
    }

    override fun executeRequestAsync(
        request: Request,
        onResponse: (Response<String>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // onResponse also runs inside the try, so an exception thrown by that callback is passed
        // to onFailure.
        executor.execute {
            try {
                val response = executeRequest(request)
                onResponse(response)
            } catch (e: Throwable) {
                onFailure(e)
            }
        }
    }

    override fun executeRequestAsync(
        requestFactory: () -> Request,
        onResponse: (Response<String>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        executor.execute {
            try {
                // The factory runs on the executor thread, and anything it throws is passed to
                // onFailure.
                val response = executeRequest(requestFactory())
                onResponse(response)
            } catch (e: Throwable) {
                onFailure(e)
            }
        }
    }

    override fun <T : Any> executeRequestAsync(
        request: Request,
        responseBodyType: KClass<T>,
        onResponse: (Response<T>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        executor.execute {
            try {
                val response = executeRequest(request, responseBodyType)
                onResponse(response)
            } catch (e: Throwable) {
                onFailure(e)
            }
        }
    }

    override fun newBuilder(): HttpClient.Builder {
        // The builder copies this client's settings into a fresh interceptor list, so changes made
        // through it do not alter this client.
        return HttpClientImpl.BuilderImpl(this)
    }

    @Throws(IOException::class, URISyntaxException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    override fun <T : Any> executeRequest(request: Request, responseBodyType: KClass<T>): Response<T> {
        val response = executeRequest(request)
        return Response(
            code = response.code,
            body = response.body?.let { jsonDeserializer.deserialize(it, responseBodyType) },
            errorBody = response.errorBody,
            headers = response.headers,
            request = request,
            priorResponse = response.priorResponse
        )
    }

    @Throws(IOException::class, URISyntaxException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    override fun <T : Any> executeRequest(request: Request, responseBodyTypeWrapper: JsonDeserializer.TypeWrapper<T>): Response<T> {
        val response = executeRequest(request)
        return Response(
            code = response.code,
            body = response.body?.let { jsonDeserializer.deserialize(it, responseBodyTypeWrapper) },
            errorBody = response.errorBody,
            headers = response.headers,
            request = request,
            priorResponse = response.priorResponse
        )
    }

    inner class CallServerInterceptor : Interceptor {
        @Throws(IOException::class, URISyntaxException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
        override fun intercept(chain: Interceptor.Chain): Response<String> {
            // Because the interceptor is an inner class, this calls the executeRequest of the
            // client that owns it.
            return executeRequest(chain.request, null)
        }
    }

    /**
     * Implementation of a [HttpClient.Builder].
     */
    class BuilderImpl : HttpClient.Builder {
        /**
         * A null timeout means the 15000 ms default is applied in build.
         */
        override var connectTimeout: Long? = null
        override var readTimeout: Long? = null
        override var interceptors: MutableList<Interceptor> = ArrayList()
        override var sslSocketFactory: SSLSocketFactory? = null
        override var trustManager: X509TrustManager? = null
        override var cookiesStorage: CookiesStorage? = null
        override var authenticator: Authenticator? = null

        constructor()
        constructor(httpClient: HttpClient) : this() {
            connectTimeout = httpClient.connectTimeout
            readTimeout = httpClient.readTimeout
            // The copied list still contains the source client's CallServerInterceptor, which the
            // new client's init replaces.
            interceptors.addAll(httpClient.interceptors)
            sslSocketFactory = httpClient.sslSocketFactory
            trustManager = httpClient.trustManager
            cookiesStorage = httpClient.cookiesStorage
            authenticator = httpClient.authenticator
        }

        override fun build(): HttpClient {
            // The builder's own interceptors list is passed by reference, so the built client and
            // the builder share it, including the interceptor appended during init.
            return HttpClientImpl(
                connectTimeout = connectTimeout ?: 15000,
                readTimeout = readTimeout ?: 15000,
                interceptors = this.interceptors,
                sslSocketFactory = sslSocketFactory,
                trustManager = trustManager,
                cookiesStorage = cookiesStorage,
                authenticator = authenticator
            )
        }
    }


}
