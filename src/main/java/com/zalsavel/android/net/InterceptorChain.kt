package com.zalsavel.android.net

/**
 * Hands [request] to the interceptor at [index]; each interceptor reaches the next one through proceed.
 */
internal class InterceptorChain(
    private val interceptors: List<Interceptor>,
    override val request: Request,
    private val index: Int = 0
) : Interceptor.Chain {

    override fun proceed(request: Request): Response<String> =
        interceptors[index].intercept(InterceptorChain(interceptors, request, index + 1))
}
