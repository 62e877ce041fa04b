/*
 * Request hook that continues the exchange by calling proceed on its chain.
 */
package com.zalsavel.android.net

interface Interceptor {

    fun intercept(chain: Chain): Response<String>

    interface Chain {
        val request: Request

        fun proceed(request: Request): Response<String>
    }
}
