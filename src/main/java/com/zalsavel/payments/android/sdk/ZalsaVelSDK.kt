/*
 * Gives the app one SDK entry point: init sets up authentication, the Venmo QR SDK, an event loop
 * and analytics, then creates the User that user returns from then on.
 */
package com.zalsavel.payments.android.sdk

import android.content.Context
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.auth.userConfigState
import com.zalsavel.android.commons.util.ExternalConfig
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.thread.Priority
import com.zalsavel.android.qrc.network.QrcServiceInterceptor
import com.zalsavel.android.qrc.venmo.VenmoQrcSDK
import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.analytics.Gdp
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.create
import com.zalsavel.payments.android.sdk.analytics.AuthAnalyticsReporterImpl
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

interface ZalsaVelSDK {

    /**
     * Throws IllegalStateException until init has run.
     */
    val user: User

    /**
     * Sets the SDK up for this app. Only the first call has an effect.
     */
    fun init(context: Context, clientId: String, redirectUrl: String)

    /**
     * The companion is the SDK instance itself, so callers use ZalsaVelSDK.init and
     * ZalsaVelSDK.user directly.
     */
    companion object Instance : ZalsaVelSDK {
        // Volatile, so a user set by init on one thread is seen by readers on other threads
        // without locking.
        @Volatile
        private var _user: User? = null

        override val user: User
            get() = _user ?: throw IllegalStateException("Not initialized yet, call init() first")

        @Synchronized
        override fun init(context: Context, clientId: String, redirectUrl: String) {
            // Later calls return here whatever arguments they pass; because init is synchronized,
            // two concurrent first calls cannot both run the setup.
            if (_user != null) return
            val appContext = context.applicationContext
            // Auth is set up first, and ZettleAuth.instance is read only after this call.
            ZettleAuth.init(
                ZettleAuth.Configuration.builder()
                    .setContext(appContext)
                    .setClientId(clientId)
                    .setAppName(appContext.applicationInfo.loadLabel(appContext.packageManager).toString())
                    .setRedirectUrl(redirectUrl)
                    .build()
            )
            val auth = ZettleAuth.instance
            VenmoQrcSDK.init(
                context = appContext,
                auth = auth,
                okHttpClient = OkHttpClient.Builder().addInterceptor(QrcServiceInterceptor(auth)).build(),
                config = ExternalConfig.create()
            )
            val loop = EventsLoop("zalsavel-sdk", Priority.NORMAL).apply { startLoop() }
            val analytics = Analytics.Builder(appContext)
                .adapter(Gdp.Adapter.create(auth.userConfigState, AppInfo.create(appContext, auth.clientInfo.uniqueDeviceId)))
                .interval(0, TimeUnit.SECONDS)
                .build()
            // Assigned last, so user keeps throwing until every step above has run, and a step
            // that throws leaves init callable again.
            _user = UserImpl(auth, loop, AuthAnalyticsReporterImpl(analytics))
        }
    }
}
