/*
 * HTTP verbs the client supports, each with its wire name.
 */
package com.zalsavel.android.net

enum class HttpMethod(val value: String) {
    GET("GET"),
    POST("POST"),
    PUT("PUT")
}
