/*
 * Sets up the Venmo QR code payment SDK as a process-wide singleton. The full init builds an
 * activation manager and a transaction manager on one shared event loop and log, and starts both.
 * It registers them, together with an info provider, payment storage and analytics reporter
 * factories, in a global context under keys namespaced by the Venmo payment type. The short init
 * builds location, app info, analytics and a context builder, then forwards to the full one. The
 * managers end up in the top-level lateinit delegate, which the public getters read, so init must
 * run before either getter is used.
 */
package com.zalsavel.android.qrc.venmo

import android.content.Context
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.model.PaymentType
import com.zalsavel.android.commons.auth.userConfigState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.thread.Priority
import com.zalsavel.android.commons.util.ExternalConfig
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.qrc.activation.QrcActivationManager
import com.zalsavel.android.qrc.activation.QrcActivationManagerInternal
import com.zalsavel.android.qrc.activation.create
import com.zalsavel.android.qrc.analytics.ActivationAnalyticsReporter
import com.zalsavel.android.qrc.analytics.HerdAnalyticsReporter
import com.zalsavel.android.qrc.analytics.PaymentInfoAnalyticsReporter
import com.zalsavel.android.qrc.analytics.RefundAnalyticsReporter
import com.zalsavel.android.qrc.analytics.TransactionAnalyticsAdapter
import com.zalsavel.android.qrc.analytics.TransactionAnalyticsReporter
import com.zalsavel.android.qrc.analytics.create
import com.zalsavel.android.qrc.model.QrcPaymentType
import com.zalsavel.android.qrc.paypal.activation.registerPayPalQrc
import com.zalsavel.android.qrc.storage.ActivationStorage
import com.zalsavel.android.qrc.storage.PaymentStorage
import com.zalsavel.android.qrc.storage.create
import com.zalsavel.android.qrc.transaction.PaymentTypeValidator
import com.zalsavel.android.qrc.transaction.QrcTransactionInternal
import com.zalsavel.android.qrc.transaction.QrcTransactionManager
import com.zalsavel.android.qrc.transaction.QrcTransactionManagerInternal
import com.zalsavel.android.qrc.transaction.create
import com.zalsavel.android.qrc.venmo.activation.VenmoQrcInfoProvider
import com.zalsavel.android.qrc.venmo.activation.create
import com.zalsavel.android.sdk.core.context.KeyTag
import com.zalsavel.android.sdk.core.context.ZettleGlobalContext
import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.analytics.Gdp
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.LocationInfoController
import com.zalsavel.payments.android.core.create
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Passed as the storageName of the activation storage, so activation data for this SDK is kept
 * apart from other storages.
 */
private const val PREFERENCES_NAME = "zalsavel-venmo-qrc-sdk"

// ----- EventsLoop venmoQrc properties -----

internal val EventsLoop.Companion.venmoQrc: EventsLoop by lazy {
    // Built on first access of the property and then reused, so every manager and transaction the
    // SDK creates runs on this same loop.
    EventsLoop("zalsavel-qrc-venmo", Priority.NORMAL).apply {
        vipEnabled = false
        // Started inside apply, so any reader of the property gets a loop that is already running.
        startLoop()
    }
}

/**
 * Created once on first access and shared with every component the SDK builds, like the loop.
 */
internal val Log.Companion.venmoQrc: Log by lazy {
    Log("VenmoQrcSDK")
}

// ----- Internal SDK dependencies -----

internal lateinit var delegate: VenmoQrcSDKDelegate

/**
 * The companion object implements this interface, so callers reach the managers and version
 * through the interface name itself.
 */
interface VenmoQrcSDK {
    val activationManager: QrcActivationManager
    val transactionManager: QrcTransactionManager
    
    val versionCode: Int
    val versionName: String
    
    companion object Instance: VenmoQrcSDK {
    
        /**
         * Initializes the singleton instance.
         * Subsequent calls don't create a new instance.
         *
         * @param context [Context].
         * @param auth [ZettleAuth].
         * @param okHttpClient [OkHttpClient] used by the SDK.
         */
        fun init(
                context: Context,
                auth: ZettleAuth,
                okHttpClient: OkHttpClient,
                config: ExternalConfig
        ) {
            // This runs before the full init's guard, so every call to this overload creates and
            // starts a controller, even when the SDK is already set up.
            val locationInfo = LocationInfoController(context)
            locationInfo.start()
    
            // The app info comes from the device id in auth; the analytics adapter and every
            // analytics reporter below share this one instance.
            val appInfo = AppInfo.create(context, auth.clientInfo.uniqueDeviceId)
            
            // Forwards with defaults built here: an analytics instance whose adapter gets the user
            // config state and app info, and a newly initialized global context builder.
            init(
                    context = context,
                    auth = auth,
                    okHttpClient = okHttpClient,
                    locationInfo = locationInfo,
                    analytics = Analytics.Builder(context)
                            .adapter(Gdp.Adapter.create(auth.userConfigState, appInfo))
                            .interval(0, TimeUnit.HOURS)
                            .build(),
                    appInfo = appInfo,
                    globalContext = ZettleGlobalContext.initialize(),
                    config = config
            )
        }
    
        /**
         * Overload that takes every collaborator as an argument, so each one can be supplied from
         * outside.
         */
        fun init(
                context: Context,
                auth: ZettleAuth,
                okHttpClient: OkHttpClient,
                locationInfo: LocationInfoController,
                analytics: Analytics,
                appInfo: AppInfo,
                globalContext: ZettleGlobalContext.Builder,
                config: ExternalConfig
        ) {
            // The lock is the companion object. Two threads calling init together cannot both pass
            // the check and build two sets of managers, because the check and the assignment of
            // delegate happen under the same lock.
            synchronized(this) {
                // Once set up, later calls return here and their arguments are ignored.
                if (::delegate.isInitialized) return
            
                val loop = EventsLoop.venmoQrc
                val log = Log.venmoQrc
            
                val paymentType = QrcPaymentType.Venmo
                // Every key registered below uses this string. The view model builds its keys from
                // QrcPaymentType.Venmo.toString() as well, so the two must stay the same or its
                // lookups miss.
                val namespace = paymentType.toString()
            
                val activationStorage = ActivationStorage.create(
                        context = context,
                        storageName = PREFERENCES_NAME
                )
            
                val activationManagerInternal = QrcActivationManagerInternal.create(
                        paymentType = paymentType,
                        auth = auth,
                        storage = activationStorage,
                        okHttpClient = okHttpClient,
                        locationInfo = locationInfo,
                        loop = loop,
                        log = log
                )
                // The manager is started as soon as it is built, before its public API is
                // registered for lookup.
                activationManagerInternal.action(QrcActivationManagerInternal.Action.Start)
            
                // The factory runs once per transaction info. Each transaction gets its own
                // analytics reporter keyed by info.id, a herd reporter, and a validator for
                // PaymentType.VENMO. The HTTP client, location, loop and log are shared by all
                // transactions.
                val transactionManagerInternal = QrcTransactionManagerInternal.create(
                        auth = auth,
                        transactionFactory = { info ->
                            QrcTransactionInternal.create(
                                    qrcPaymentType = paymentType,
                                    info = info,
                                    validator = PaymentTypeValidator.create(PaymentType.VENMO, auth),
                                    okHttpClient = okHttpClient,
                                    locationInfo = locationInfo,
                                    reporterAdapter = TransactionAnalyticsAdapter.create(
                                            analyticsReporter = TransactionAnalyticsReporter.create(
                                                    transactionId = info.id,
                                                    paymentType = paymentType,
                                                    appInfo = appInfo,
                                                    analytics = analytics
                                            ),
                                            herdAnalyticsReporter = HerdAnalyticsReporter.create(
                                                    paymentType = paymentType,
                                                    analytics = analytics
                                            )
                                    ),
                                    eventsLoop = loop,
                                    log = log
                            )
                        },
                        loop = loop,
                        log = log
                )
                transactionManagerInternal.action(QrcTransactionManagerInternal.Action.Start)
            
                val infoProvider = VenmoQrcInfoProvider.create(context)
            
                val storage = PaymentStorage.create(
                        paymentType = paymentType,
                        context = context,
                        auth = auth
                )
            
                // A single registration returns this already-built object. The lambda ignores its
                // arguments and captures the manager's public API.
                globalContext.single(
                        key = KeyTag(QrcActivationManager::class.java, namespace),
                        init = { _, _ ->
                            activationManagerInternal.publicApi
                        }
                )
            
                globalContext.single(
                        key = KeyTag(QrcTransactionManager::class.java, namespace),
                        init = { _, _ ->
                            transactionManagerInternal.publicApi
                        }
                )
            
                globalContext.single(
                        key = KeyTag(VenmoQrcInfoProvider::class.java, namespace),
                        init = { _, _ ->
                            infoProvider
                        }
                )
            
                globalContext.single(
                        key = KeyTag(PaymentStorage::class.java, namespace),
                        init = { _, _ ->
                            storage
                        }
                )
            
                // A factory builds a new reporter on every lookup. The caller must pass the
                // transaction UUID as the first parameter.
                globalContext.factory(KeyTag(TransactionAnalyticsReporter::class.java, namespace)) { _, parameters ->
                    val transactionId = parameters.elementAt<UUID>(0)
                    TransactionAnalyticsReporter.create(
                            transactionId = transactionId,
                            paymentType = paymentType,
                            appInfo = appInfo,
                            analytics = analytics
                    )
                }
            
                // Here the first parameter is read as an activation id. The activation view model
                // passes a freshly made UUID for it.
                globalContext.factory(KeyTag(ActivationAnalyticsReporter::class.java, namespace)) { _, parameters ->
                    val activationId = parameters.elementAt<UUID>(0)
                    ActivationAnalyticsReporter.create(
                            activationId = activationId,
                            paymentType = paymentType,
                            appInfo = appInfo,
                            analytics = analytics
                    )
                }
            
                // Same parameter rule as the transaction reporter: the first parameter is the
                // transaction UUID.
                globalContext.factory(KeyTag(PaymentInfoAnalyticsReporter::class.java, namespace)) { _, parameters ->
                    val transactionId = parameters.elementAt<UUID>(0)
                    PaymentInfoAnalyticsReporter.create(
                            transactionId = transactionId,
                            paymentType = paymentType,
                            appInfo = appInfo,
                            analytics = analytics
                    )
                }
            
                // Refund reporters are also keyed by the transaction UUID passed as the first
                // parameter.
                globalContext.factory(KeyTag(RefundAnalyticsReporter::class.java, namespace)) { _, parameters ->
                    val transactionId = parameters.elementAt<UUID>(0)
                    RefundAnalyticsReporter.create(
                            transactionId = transactionId,
                            paymentType = paymentType,
                            appInfo = appInfo,
                            analytics = analytics
                    )
                }
            
                // The PayPal entries the PayPal activation screen looks up, beside the Venmo ones.
                globalContext.registerPayPalQrc(context, auth, okHttpClient, config, locationInfo, analytics, appInfo, loop, log)

                // Assigned last, still inside the lock. The isInitialized check only turns true
                // after every registration above has finished.
                delegate = VenmoQrcSDKDelegate(
                        transactionManagerInternal = transactionManagerInternal,
                        activationManagerInternal = activationManagerInternal
                )
            }
        }
        
        /**
         * Reads the lateinit delegate, so Kotlin throws UninitializedPropertyAccessException if
         * init has not run.
         */
        override val activationManager: QrcActivationManager
            get() = delegate.activationManagerInternal.publicApi
    
        override val transactionManager: QrcTransactionManager
            get() = delegate.transactionManagerInternal.publicApi
        
        /**
         * Follows major*10000 + minor*100 + patch of versionName: 1*10000 + 25*100 + 0 = 12500.
         */
        override val versionCode: Int = 12500
    
        override val versionName: String = "1.25.0"
    }
}

/**
 * Holds the two internal managers so the public getters can reach their publicApi after init.
 */
internal class VenmoQrcSDKDelegate(
        val transactionManagerInternal: QrcTransactionManagerInternal,
        val activationManagerInternal: QrcActivationManagerInternal
)
