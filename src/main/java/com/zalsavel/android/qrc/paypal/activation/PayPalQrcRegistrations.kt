/*
 * Wires PayPal QR code activation into the global context builder. It builds one activation
 * manager backed by its own activation store, starts it at once, and registers it, an info
 * provider and an analytics reporter factory under keys namespaced by the payment type's string.
 * The manager and provider are singletons shared by every lookup, while each reporter lookup
 * builds a new reporter for the activation id passed in.
 */
package com.zalsavel.android.qrc.paypal.activation

import android.content.Context
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.ExternalConfig
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.qrc.activation.QrcActivationManager
import com.zalsavel.android.qrc.activation.QrcActivationManagerInternal
import com.zalsavel.android.qrc.activation.create
import com.zalsavel.android.qrc.analytics.ActivationAnalyticsReporter
import com.zalsavel.android.qrc.analytics.create
import com.zalsavel.android.qrc.model.QrcPaymentType
import com.zalsavel.android.qrc.storage.ActivationStorage
import com.zalsavel.android.qrc.storage.create
import com.zalsavel.android.sdk.core.context.KeyTag
import com.zalsavel.android.sdk.core.context.ZettleGlobalContext
import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.LocationInfo
import java.util.UUID
import okhttp3.OkHttpClient

/**
 * Names the store ActivationStorage is created with; another name means a different store.
 */
private const val PREFERENCES_NAME = "zalsavel-paypal-qrc-sdk"

/** What the PayPal activation screen looks up: its activation manager, info provider and reporter factory. */
internal fun ZettleGlobalContext.Builder.registerPayPalQrc(
    context: Context,
    auth: ZettleAuth,
    okHttpClient: OkHttpClient,
    config: ExternalConfig,
    locationInfo: LocationInfo,
    analytics: Analytics,
    appInfo: AppInfo,
    loop: EventsLoop,
    log: Log
) {
    val paymentType = QrcPaymentType.PayPal
    val namespace = paymentType.toString()
    val activationManagerInternal = QrcActivationManagerInternal.create(
        paymentType = paymentType,
        auth = auth,
        storage = ActivationStorage.create(context = context, storageName = PREFERENCES_NAME),
        okHttpClient = okHttpClient,
        locationInfo = locationInfo,
        loop = loop,
        log = log
    )
    // Started during registration, so it runs before any screen looks it up, whether or not one
    // ever does.
    activationManagerInternal.action(QrcActivationManagerInternal.Action.Start)
    val infoProvider = PayPalQrcInfoProvider.create(config, auth, context)

    // The init lambda returns the instance built above, so every lookup gets that same manager's
    // public API.
    single(key = KeyTag(QrcActivationManager::class.java, namespace), init = { _, _ -> activationManagerInternal.publicApi })
    single(key = KeyTag(PayPalQrcInfoProvider::class.java, namespace), init = { _, _ -> infoProvider })
    // The caller must pass the activation id as the first lookup parameter, since it is read with
    // elementAt<UUID>(0).
    factory(KeyTag(ActivationAnalyticsReporter::class.java, namespace)) { _, parameters ->
        ActivationAnalyticsReporter.create(
            activationId = parameters.elementAt<UUID>(0),
            paymentType = paymentType,
            appInfo = appInfo,
            analytics = analytics
        )
    }
}
