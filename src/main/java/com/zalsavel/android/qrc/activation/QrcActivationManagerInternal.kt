/*
 * Internal state machine for activating QR-code payments of one payment type. State follows an
 * organization through authentication, the feature check, the activation request and the
 * CheckingActivation rounds, which count attempts. Action carries caller commands such as Start,
 * Activate and SetEnabled, together with results like ActivateRequest and
 * CheckingActivationRequest that return as actions. create wires an implementation with a service
 * factory keyed by id, activation storage, location info, a user-config state, checks on org
 * settings, and the loop and logger it runs on. publicApi exposes the coarser QrcActivationManager
 * view of the same state.
 */
package com.zalsavel.android.qrc.activation

import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.model.OrganizationSettings
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.qrc.model.QrcPaymentType
import com.zalsavel.android.auth.model.PaymentType
import com.zalsavel.android.qrc.network.QrcActivateOrganizationResult
import com.zalsavel.android.qrc.network.QrcCheckActivationResult
import com.zalsavel.android.qrc.network.QrcService
import com.zalsavel.android.qrc.network.create
import com.zalsavel.android.qrc.storage.ActivationStorage
import com.zalsavel.payments.android.core.LocationInfo
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal interface QrcActivationManagerInternal {
    /**
     * Mutable here, so the implementation can set it; the public wrapper only observes it.
     */
    val state: MutableState<State>
    val publicApi: QrcActivationManager

    fun action(action: Action)

    sealed class State {
        object Initial : State()
        object Starting : State()
        object NotAuthenticated : State()
        class FeatureNotEnabled(val orgId: UUID) : State()
        class NotActivated(val orgId: UUID) : State()
        class Activating(val id: UUID, val orgId: UUID) : State()
        class CheckingActivation(val id: UUID, val orgId: UUID, val ack: String, val attempt: Int) : State()
        class ActivationFailed(val orgId: UUID, val reason: QrcActivationFailureReason) : State()
        class Activated(val orgId: UUID, val isEnabled: Boolean) : State()
    }

    sealed class Action {
        object Start : Action()
        object Stop : Action()
        object NotAuthenticated : Action()
        class NotActivated(val orgId: UUID) : Action()
        class Activated(val orgId: UUID) : Action()
        class FeatureNotEnabled(val orgId: UUID) : Action()
        class Activate(val id: UUID) : Action()
        class SetEnabled(val enabled: Boolean) : Action()

        /**
         * The activation request ends in one of three results: a location fetch failure, a generic
         * error, or a service result.
         */
        sealed class ActivateRequest : Action() {
            object LocationFetchFail : ActivateRequest()
            object Error : ActivateRequest()
            class Result(val result: QrcActivateOrganizationResult) : ActivateRequest()
        }

        /**
         * Each polling round reports back as an error or as a service result.
         */
        sealed class CheckingActivationRequest : Action() {
            object Error : CheckingActivationRequest()
            class Result(val result: QrcCheckActivationResult) : CheckingActivationRequest()
        }
    }

    companion object
}

/** The user-config feature that allows in-store QR payments of the type. */
internal fun QrcPaymentType.featureQrcInstore() = when (this) {
    // Exhaustive over QrcPaymentType, so a new payment type must be given a feature name here.
    QrcPaymentType.PayPal -> "PAYPAL_QRC_INSTORE"
    QrcPaymentType.Venmo -> "VENMO_QRC_INSTORE"
}

/** The signed-in user's config; null until one is known and after sign-out. */
private fun ZettleAuth.signedInUserConfig(): com.zalsavel.android.commons.state.State<UserConfig?> {
    // Each call creates a new state and registers a new listener, unlike the cached
    // ZettleAuth.userConfigState.
    val state = MutableState.create<UserConfig?>(null)
    registerUserConfigUpdateListener { state.set(it) }
    return state
}

internal fun QrcActivationManagerInternal.Companion.create(
    paymentType: QrcPaymentType,
    auth: ZettleAuth,
    storage: ActivationStorage,
    okHttpClient: OkHttpClient,
    locationInfo: LocationInfo,
    loop: EventsLoop,
    log: Log
): QrcActivationManagerInternal {
    // Maps the QR payment type to the auth model's PaymentType, the key used to look up checkout
    // settings.
    val type = when (paymentType) {
        QrcPaymentType.PayPal -> PaymentType.PAYPAL
        QrcPaymentType.Venmo -> PaymentType.VENMO
    }
    // Settings count as present whenever they are non-null. Checkout counts as enabled only when
    // the settings hold an entry for this PaymentType with checkoutEnabled true, so missing
    // settings, a missing map or a missing entry all give false. The feature name is computed
    // once, when the manager is created.
    return QrcActivationManagerInternalImpl(
        provideService = { id, longConnectionTimeoutSeconds ->
            val client = longConnectionTimeoutSeconds?.let {
                // A timeout in seconds builds a derived OkHttp client with that read timeout, so
                // 30 gives a 30-second read; null keeps the shared client. Either way, each call
                // creates a new QrcService for the given id.
                okHttpClient.newBuilder().readTimeout(it, TimeUnit.SECONDS).build()
            } ?: okHttpClient
            QrcService.create(paymentType, id, client, log)
        },
        storage = storage,
        locationInfo = locationInfo,
        userConfig = auth.signedInUserConfig(),
        hasFeatureSettings = { settings: OrganizationSettings? -> settings != null },
        isFeatureCheckoutEnabled = { settings: OrganizationSettings? ->
            settings?.paymentTypes?.get(type)?.checkoutEnabled == true
        },
        featureQrcInstore = paymentType.featureQrcInstore(),
        eventsLoop = loop,
        log = log
    )
}
