/*
 * Exposes one QR code payment to callers as a coarse public state machine layered over an internal
 * transaction. The implementation observes the internal state on the given events loop and maps
 * each internal state to a public one. It stores the mapped state only when its class differs from
 * the current one, so several internal steps collapse into one Loading or one Processing update.
 * Cancel is the only public action, and it is passed straight to the internal transaction.
 */
package com.zalsavel.android.qrc.transaction

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.qrc.model.QrcPayment
import java.util.UUID

/** One QR code payment: show the QR code of [State.AwaitingScan] to the buyer, then wait for Completed or Failed. */
interface QrcTransaction {
    val id: UUID
    val state: com.zalsavel.android.commons.state.State<State>

    fun action(action: Action)

    sealed class State {
        object Initial : State()
        object Loading : State()
        class AwaitingScan(val qrcPayload: String) : State()
        object Scanned : State()
        object Processing : State()
        class Completed(val payment: QrcPayment) : State()
        class Failed(val reason: QrcTransactionFailureReason) : State()
    }

    sealed class Action {
        object Cancel : Action()
    }

    companion object
}

internal fun QrcTransaction.Companion.create(internal: QrcTransactionInternal, eventsLoop: EventsLoop): QrcTransaction =
    QrcTransactionImpl(internal, eventsLoop)

private class QrcTransactionImpl(
    private val internal: QrcTransactionInternal,
    eventsLoop: EventsLoop
) : QrcTransaction {
    override val id: UUID = internal.info.id
    // Stays Initial until the observer receives an internal state whose public class differs.
    override val state = MutableState.create<QrcTransaction.State>(initial = QrcTransaction.State.Initial)

    private val observer = object : StateObserver<QrcTransactionInternal.State> {
        override fun onNext(value: QrcTransactionInternal.State) {
            val mapped = value.toPublic()
            // Only the class is compared. Connecting followed by Subscribing both map to Loading
            // and give one update, and a second AwaitingScan with a different payload is not
            // published.
            if (mapped::class != state.get()::class) state.set(mapped)
        }
    }

    init {
        internal.state.addObserver(observer, eventsLoop)
    }

    override fun action(action: QrcTransaction.Action) = when (action) {
        is QrcTransaction.Action.Cancel -> internal.action(QrcTransactionInternal.Action.Cancel)
    }
}

/**
 * Groups the internal states into public ones. Fetching the URL, connecting and subscribing all
 * show as Loading, while Processed and FetchingResult show as Processing. Only Subscribed carries
 * the payload that goes into the QR code.
 */
private fun QrcTransactionInternal.State.toPublic(): QrcTransaction.State = when (this) {
    is QrcTransactionInternal.State.Initial -> QrcTransaction.State.Initial
    is QrcTransactionInternal.State.FetchingUrl,
    is QrcTransactionInternal.State.HasSocket.Connecting,
    is QrcTransactionInternal.State.HasSocket.Subscribing -> QrcTransaction.State.Loading
    is QrcTransactionInternal.State.HasSocket.Subscribed -> QrcTransaction.State.AwaitingScan(session.qrcPayload)
    is QrcTransactionInternal.State.HasSocket.Scanned -> QrcTransaction.State.Scanned
    is QrcTransactionInternal.State.HasSocket.Processed,
    is QrcTransactionInternal.State.FetchingResult -> QrcTransaction.State.Processing
    is QrcTransactionInternal.State.Completed -> QrcTransaction.State.Completed(payment)
    is QrcTransactionInternal.State.Failed -> QrcTransaction.State.Failed(reason)
}
