/*
 * DSL marker that keeps nested builder blocks from calling outer builders' members implicitly.
 */
package com.zalsavel.android.net

@DslMarker
annotation class RequestDsl
