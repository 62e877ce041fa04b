/*
 * Contract for reporting when login and verification start and succeed.
 */
package com.zalsavel.payments.android.sdk.analytics

interface AuthAnalyticsReporter {
    fun reportAuthStarted()
    fun reportAuthSuccess()
    fun reportVerifyStarted()
    fun reportVerifySuccess()
}
