package com.zalsavel.android.qrc.network

import com.zalsavel.android.commons.util.Log
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

internal const val HEADER_TRACE_ID = "X-Trace-Id"
internal const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
internal const val HEADER_SDK_PAYMENT_REFERENCE = "X-Sdk-Payment-Reference"

/** Tags every request with the id of the activation or transaction that sends it. */
internal class TraceInterceptor(private val id: UUID) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header(HEADER_TRACE_ID, id.toString()).build())
}

/** Requests that change something carry the id, so the backend can tell a repeated request from a new one. */
internal class IdempotencyInterceptor(private val id: UUID) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.method == "GET") return chain.proceed(request)
        return chain.proceed(request.newBuilder().header(HEADER_IDEMPOTENCY_KEY, id.toString()).build())
    }
}

/** The merchant's own reference of the payment, by which it can be retrieved later. */
internal class ReferenceInterceptor(private val reference: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header(HEADER_SDK_PAYMENT_REFERENCE, reference).build())
}

internal class LoggerInterceptor(private val log: Log) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        log.d("--> ${request.method} ${request.url}")
        val response = chain.proceed(request)
        log.d("<-- ${response.code} ${request.method} ${request.url}")
        return response
    }
}
