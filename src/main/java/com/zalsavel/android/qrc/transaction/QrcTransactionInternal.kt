/*
 * Defines the internal state machine of a QR code payment and the actions that drive it: commands
 * from the user or the manager, socket events, and the outcomes of the session-creation and
 * result-fetch requests. Every HasSocket state holds both the session and its socket, while
 * FetchingResult keeps the session and an ack string but no socket. Completed and Failed are the
 * states the manager treats as finished when pruning. The file also holds the transaction info,
 * the backend session, and the failure reasons that the public Failed state passes on unchanged.
 */
package com.zalsavel.android.qrc.transaction

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.qrc.model.QrcPayment
import com.zalsavel.android.qrc.network.QrcCreateInStoreSessionResult
import com.zalsavel.android.qrc.network.QrcGetInStoreSessionResult
import com.zalsavel.android.qrc.model.QrcCheckout
import com.zalsavel.android.qrc.network.QrcSocket
import java.util.UUID

interface QrcTransactionInternal {
    val info: QrcTransactionInfoInternal
    /**
     * Mutable so that the driving code can advance it. The public wrapper observes it, and the
     * manager reads it to drop finished transactions.
     */
    val state: MutableState<State>
    /**
     * The caller-facing view of this transaction, which the manager returns from start.
     */
    val publicApi: QrcTransaction

    fun action(action: Action)

    sealed class State {
        object Initial : State()
        object FetchingUrl : State()

        // Code handling a socket action can reach the session and the socket from any of these
        // states with a single is-check on HasSocket.
        sealed class HasSocket : State() {
            abstract val session: QrcSession
            abstract val socket: QrcSocket

            class Connecting(override val session: QrcSession, override val socket: QrcSocket) : HasSocket()
            class Subscribing(override val session: QrcSession, override val socket: QrcSocket) : HasSocket()
            class Subscribed(override val session: QrcSession, override val socket: QrcSocket) : HasSocket()
            class Scanned(override val session: QrcSession, override val socket: QrcSocket) : HasSocket()
            class Processed(override val session: QrcSession, override val socket: QrcSocket) : HasSocket()
        }

        class FetchingResult(val ack: String, val session: QrcSession) : State()
        class Completed(val id: UUID, val payment: QrcPayment) : State()
        class Failed(val id: UUID, val reason: QrcTransactionFailureReason) : State()
    }

    sealed class Action {
        object Start : Action()
        /**
         * The public Cancel action is forwarded here, and the payment screen's view model sends it
         * when cleared before the transaction has finished.
         */
        object Cancel : Action()
        /**
         * Sent by the manager to every tracked transaction when an auth update finds the user
         * signed out.
         */
        object NotAuthenticated : Action()

        sealed class SocketStateChanged : Action() {
            object Ready : SocketStateChanged()
            class Event(val event: QrcSocket.EventIn) : SocketStateChanged()
            object Closed : SocketStateChanged()
        }

        sealed class CreateSessionRequest : Action() {
            object LocationFetchFail : CreateSessionRequest()
            class Result(val result: QrcCreateInStoreSessionResult) : CreateSessionRequest()
            object Error : CreateSessionRequest()
        }

        sealed class GetInStoreSessionResultRequest : Action() {
            class Result(val result: QrcGetInStoreSessionResult) : GetInStoreSessionResultRequest()
            object Error : GetInStoreSessionResultRequest()
        }
    }

    companion object
}

/** [reference] is the merchant's own reference of the payment, by which it can be retrieved later. */
class QrcTransactionInfoInternal(
    val id: UUID,
    val reference: String?,
    val checkout: QrcCheckout,
    val currency: java.util.Currency
)

/** A payment session at the backend: [qrcPayload] goes into the QR code, [wssUrl] carries its events. */
class QrcSession(
    val id: String,
    val qrcPayload: String,
    val amount: Long,
    val location: String,
    val wssUrl: String
)

/**
 * Carried unchanged from the internal Failed state to the public one. The Venmo payment screen
 * then hands it to the failed fragment through QrcPaymentState.Failed.
 */
sealed class QrcTransactionFailureReason {
    /** [amount] is the highest amount allowed. */
    class AboveMaximum(val amount: Long) : QrcTransactionFailureReason()
    /** [amount] is the lowest amount allowed. */
    class BelowMinimum(val amount: Long) : QrcTransactionFailureReason()
    object NotAuthenticated : QrcTransactionFailureReason()
    object TechnicalError : QrcTransactionFailureReason()
    object Timeout : QrcTransactionFailureReason()
    object CancelledByBuyer : QrcTransactionFailureReason()
    object CancelledByMerchant : QrcTransactionFailureReason()
    object NetworkError : QrcTransactionFailureReason()
    object LocationFetchFailed : QrcTransactionFailureReason()
    object ActivationNotCompleted : QrcTransactionFailureReason()
    object FeatureNotEnabled : QrcTransactionFailureReason()
    object ProductWithoutDescription : QrcTransactionFailureReason()
    object SellerDataError : QrcTransactionFailureReason()
    object BackendError : QrcTransactionFailureReason()
}
