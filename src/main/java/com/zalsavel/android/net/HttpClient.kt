/*
 * Contract for a configurable HTTP client. It offers blocking calls that return string or typed
 * bodies, callback-based async variants, and a Builder for deriving a client with changed
 * settings. httpClient builds the default implementation from a DSL block. httpClientExecutor is
 * one lazily created thread pool.
 */
package com.zalsavel.android.net

import com.zalsavel.android.serialization.JsonDeserializer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

interface HttpClient {
    val connectTimeout: Long
    val readTimeout: Long
    val interceptors: MutableList<Interceptor>
    val sslSocketFactory: SSLSocketFactory?
    val trustManager: X509TrustManager?
    val cookiesStorage: CookiesStorage?
    val authenticator: Authenticator?

    fun executeRequest(request: Request): Response<String>

    /**
     * TokenManager calls this with a payload class, reads body for success, and falls back to code
     * and errorBody when body is null.
     */
    fun <T : Any> executeRequest(request: Request, responseBodyType: KClass<T>): Response<T>

    fun <T : Any> executeRequest(request: Request, responseBodyTypeWrapper: JsonDeserializer.TypeWrapper<T>): Response<T>

    fun executeRequestAsync(request: Request, onResponse: (Response<String>) -> Unit, onFailure: (Throwable) -> Unit)

    fun executeRequestAsync(requestFactory: () -> Request, onResponse: (Response<String>) -> Unit, onFailure: (Throwable) -> Unit)

    fun <T : Any> executeRequestAsync(
        request: Request,
        responseBodyType: KClass<T>,
        onResponse: (Response<T>) -> Unit,
        onFailure: (Throwable) -> Unit
    )

    fun newBuilder(): Builder

    interface Builder {
        /**
         * Timeouts are nullable here but not on the built client, so build must supply a value
         * when none is set.
         */
        var connectTimeout: Long?
        var readTimeout: Long?
        var interceptors: MutableList<Interceptor>
        var sslSocketFactory: SSLSocketFactory?
        var trustManager: X509TrustManager?
        var cookiesStorage: CookiesStorage?
        var authenticator: Authenticator?

        fun build(): HttpClient
    }
}

/**
 * Applies the DSL block to a fresh builder, then builds once.
 */
fun httpClient(block: HttpClient.Builder.() -> Unit): HttpClient = HttpClientImpl.BuilderImpl().apply(block).build()

/**
 * Runs the asynchronous requests of every client on daemon threads.
 */
val httpClientExecutor: Lazy<Executor> = lazy {
    // A cached pool creates threads on demand and reuses idle ones; daemon threads do not keep the
    // process's JVM alive.
    Executors.newCachedThreadPool { runnable -> Thread(runnable, "zalsavel-http").apply { isDaemon = true } }
}
