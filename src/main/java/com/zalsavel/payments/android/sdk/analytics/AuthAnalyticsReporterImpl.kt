/*
 * Turns each auth milestone into one analytics event sent through the given Analytics, with all
 * four overrides sharing one private helper.
 */
package com.zalsavel.payments.android.sdk.analytics

import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.analytics.Gdp
import org.json.JSONObject

internal class AuthAnalyticsReporterImpl(private val analytics: Analytics) : AuthAnalyticsReporter {

    override fun reportAuthStarted() = report("Login", "Started")

    override fun reportAuthSuccess() = report("Login", "Succeeded")

    override fun reportVerifyStarted() = report("Verify", "Started")

    override fun reportVerifySuccess() = report("Verify", "Succeeded")

    private fun report(component: String, action: String) {
        // Only component and action vary; for example, reportVerifySuccess sends "Auth", "Verify",
        // "Background", "Succeeded" with an empty JSON object.
        analytics.dispatch(Gdp.Event("Auth", component, "Background", action, JSONObject()))
    }
}
