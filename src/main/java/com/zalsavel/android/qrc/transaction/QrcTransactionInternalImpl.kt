/*
 * Drives one QR-code in-store payment as a state machine. Every input becomes an Action that
 * action() posts to the events loop: public API calls, service callbacks and socket reports alike.
 * There, reduce picks the currentReduce overload for the current state and returns the next state.
 * The MutableState holding that state calls onMutate with the old and new values, and onMutate
 * starts the work the new state needs: creating the session, starting and subscribing the socket,
 * fetching the result, stopping the socket and cancelling the session. The outcome of that work
 * comes back as further actions, so the flow runs from Initial through FetchingUrl, the HasSocket
 * states and FetchingResult, and ends in Completed or Failed, which ignore every later action.
 */
package com.zalsavel.android.qrc.transaction

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.qrc.analytics.TransactionAnalyticsAdapter
import com.zalsavel.android.qrc.model.QrcCoordinates
import com.zalsavel.android.qrc.network.QrcCreateInStoreSessionResult
import com.zalsavel.android.qrc.network.QrcGetInStoreSessionResult
import com.zalsavel.android.qrc.network.QrcService
import com.zalsavel.android.qrc.network.QrcSocket
import com.zalsavel.payments.android.core.LocationInfo

/**
 * The socket arrives as a factory, so a fresh QrcSocket is built only when a session has been
 * created. stateFactory lets a caller supply its own MutableState, and transitions reach onMutate
 * only if that state is given the callback it receives.
 */
class QrcTransactionInternalImpl(
    override val info: QrcTransactionInfoInternal,
    private val validator: PaymentTypeValidator,
    private val service: QrcService,
    private val createSocket: () -> QrcSocket,
    private val locationInfo: LocationInfo,
    internal val analytics: TransactionAnalyticsAdapter,
    private val eventsLoop: EventsLoop,
    log: Log,
    stateFactory: ((QrcTransactionInternal.State, QrcTransactionInternal.State) -> Unit) -> MutableState<QrcTransactionInternal.State> = { mutator -> MutableState(
        QrcTransactionInternal.State.Initial, onMutate = mutator)
    }
) : QrcTransactionInternal {

    // Logger scoped first by "QrcTransaction" and then by this transaction's id; every callback
    // below logs through it.
    internal val logger = log.get("QrcTransaction").get(info.id.toString())
    // Built with onMutate as its mutation callback, so each state change runs its side effects;
    // the default factory starts at Initial.
    override val state = stateFactory(::onMutate)
    // Public facade built from this object and the events loop.
    override val publicApi: QrcTransaction = QrcTransaction.create(this, eventsLoop)

    // Turns each socket state into a SocketStateChanged action. Because these go through action(),
    // they are queued and reduced against whatever state is current when they run, not the state
    // at the moment the socket reported them.
    private val socketObserver = object : StateObserver<QrcSocket.State> {
        override fun onNext(value: QrcSocket.State) {
            when (value) {
                is QrcSocket.State.Ready -> action(QrcTransactionInternal.Action.SocketStateChanged.Ready)
                is QrcSocket.State.Event -> action(QrcTransactionInternal.Action.SocketStateChanged.Event(value.event))
                is QrcSocket.State.Closed -> action(QrcTransactionInternal.Action.SocketStateChanged.Closed)
            }
        }
    }

    // Asks the service to cancel the session and only logs the outcome. No action is sent, so the
    // transaction stays Failed whether or not cancellation succeeds.
    private fun onCancelSession(qrcSessionId: String) {
        service.cancelInStoreSession(qrcSessionId) { result ->
            result.doOnSuccess {
                logger.d("Session cancellation with result $it")
            }.doOnFailure {
                logger.e("Session cancellation failed", it)
            }
        }
    }

    // Starts session creation from the last known location. A missing location is reported as an
    // action rather than a direct failure, so the FetchingUrl reducer decides the resulting state,
    // as it does for every other outcome.
    private fun onCreateSession() {
        val locationData = locationInfo.lastKnown
        if(locationData == null) {
            action(QrcTransactionInternal.Action.CreateSessionRequest.LocationFetchFail)
            return
        }
        // Only latitude and longitude are passed on to the service.
        val location = QrcCoordinates(locationData.latitude, locationData.longitude)
        // The callback reports success or failure as an action. A failed request is logged and
        // becomes Error, which the FetchingUrl reducer maps to NetworkError.
        service.createInStoreSession(info.checkout, location, info.currency) { result ->
            result.doOnSuccess {
                action(QrcTransactionInternal.Action.CreateSessionRequest.Result(it))
            }.doOnFailure {
                logger.e("Session creation failed", it)
                action(QrcTransactionInternal.Action.CreateSessionRequest.Error)
            }
        }
    }

    // ack is the value carried by the socket's Completed event and stored in FetchingResult. The
    // reply is posted as a GetInStoreSessionResultRequest action for the FetchingResult reducer.
    private fun onGetInStoreSessionResult(ack: String) {
        service.getInStoreSessionResult(ack) { result ->
            result.doOnSuccess {
                action(QrcTransactionInternal.Action.GetInStoreSessionResultRequest.Result(it))
            }.doOnFailure {
                logger.e("Session get session result failed", it)
                action(QrcTransactionInternal.Action.GetInStoreSessionResultRequest.Error)
            }
        }
    }

    // Runs the side effects that belong to each state transition
    private fun onMutate(old: QrcTransactionInternal.State, new: QrcTransactionInternal.State) {
        // Every check below tests a change of state type. A reducer that returns the current
        // state, or a move between two states of the same kind, therefore starts nothing twice.
        // Entering FetchingUrl from Initial is what creates the session.
        if (old !is QrcTransactionInternal.State.FetchingUrl && new is QrcTransactionInternal.State.FetchingUrl) {
            onCreateSession()
        }
        // Moving between HasSocket subtypes, for example Connecting to Subscribing, fails both
        // this check and the next. The socket is thus started and observed once on entry, and kept
        // until the state leaves HasSocket.
        if(old !is QrcTransactionInternal.State.HasSocket && new is QrcTransactionInternal.State.HasSocket) {
            new.socket.action(QrcSocket.Action.Start(new.session.wssUrl))
            new.socket.state.addObserver(socketObserver)
        }
        // The observer is removed before Stop, so anything the socket reports while stopping is
        // not turned into an action. This runs on the move to FetchingResult and to Failed, the
        // only states the HasSocket reducers leave to.
        if(old is QrcTransactionInternal.State.HasSocket && new !is QrcTransactionInternal.State.HasSocket) {
            old.socket.state.removeObserver(socketObserver)
            old.socket.action(QrcSocket.Action.Stop)
        }
        // Connecting to Subscribing passes only this check among the socket ones. The Subscribe
        // message with the session id is sent once, after the socket has reported Ready.
        if(old !is QrcTransactionInternal.State.HasSocket.Subscribing && new is QrcTransactionInternal.State.HasSocket.Subscribing) {
            new.socket.action(QrcSocket.Action.Send(QrcSocket.EventOut.Subscribe(new.session.id)))
        }
        // Entered on a Completed socket event from Subscribing, Subscribed, Scanned or Processed;
        // the same transition has just stopped the socket above.
        if(old !is QrcTransactionInternal.State.FetchingResult && new is QrcTransactionInternal.State.FetchingResult) {
            onGetInStoreSessionResult(new.ack)
        }

        // A failure after the session exists cancels it on the server. Failures from Initial or
        // FetchingUrl have no session, so nothing is cancelled; for example, a null location gives
        // FetchingUrl to Failed with no call here.
        if (old is QrcTransactionInternal.State.HasSocket && new is QrcTransactionInternal.State.Failed) {
            onCancelSession(old.session.id)
        }

        // FetchingResult is not a HasSocket state, so the check above misses it. This check
        // cancels the session when fetching the result fails or is rejected.
        if (old is QrcTransactionInternal.State.FetchingResult && new is QrcTransactionInternal.State.Failed) {
            onCancelSession(old.session.id)
        }
    }

    // Smart-casts the current state to its concrete type so that Kotlin picks the matching
    // currentReduce overload. A new state type needs both a branch here and its own overload.
    private fun reduce(current: QrcTransactionInternal.State, action: QrcTransactionInternal.Action): QrcTransactionInternal.State = when (current) {
        is QrcTransactionInternal.State.Initial -> currentReduce(current, action)
        is QrcTransactionInternal.State.FetchingUrl -> currentReduce(current, action)
        is QrcTransactionInternal.State.HasSocket.Connecting -> currentReduce(current, action)
        is QrcTransactionInternal.State.HasSocket.Subscribed -> currentReduce(current, action)
        is QrcTransactionInternal.State.HasSocket.Subscribing -> currentReduce(current, action)
        is QrcTransactionInternal.State.HasSocket.Scanned -> currentReduce(current, action)
        is QrcTransactionInternal.State.HasSocket.Processed -> currentReduce(current, action)
        is QrcTransactionInternal.State.FetchingResult -> currentReduce(current, action)
        is QrcTransactionInternal.State.Completed -> currentReduce(current, action)
        is QrcTransactionInternal.State.Failed -> currentReduce(current, action)
    }

    // The one entry point for changing state. Callers post here, and the reduction runs later
    // inside the posted block rather than on the caller's stack.
    override fun action(action: QrcTransactionInternal.Action) {
        eventsLoop.post {
            state.update { reduce(it, action) }
        }
    }

    // Only Start and Cancel have an effect before the flow starts; any other action leaves Initial
    // unchanged.
    private fun currentReduce(current: QrcTransactionInternal.State.Initial, action: QrcTransactionInternal.Action) =
        when (action) {
            is QrcTransactionInternal.Action.Start -> {
                // The checkout amount decides whether this payment type may be used. Any non-Ok
                // result is converted to a failure reason, and no session is created.
                val validationResult = validator.validate(info.checkout.amount)
                if (validationResult is PaymentTypeValidator.Result.Ok) {
                    QrcTransactionInternal.State.FetchingUrl
                } else {
                    QrcTransactionInternal.State.Failed(info.id, validationResult.toQrcTransactionFailureReason())
                }
            }
            is QrcTransactionInternal.Action.Cancel -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.CancelledByMerchant)
            }
            else -> current
        }

    // While the session is being created, Start, socket actions and result actions are ignored.
    // Only Cancel, NotAuthenticated and the creation outcome move the state.
    private fun currentReduce(current: QrcTransactionInternal.State.FetchingUrl, action: QrcTransactionInternal.Action) =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.CancelledByMerchant)
            }
            is QrcTransactionInternal.Action.NotAuthenticated -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
            }
            is QrcTransactionInternal.Action.CreateSessionRequest.Error -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NetworkError)
            }
            is QrcTransactionInternal.Action.CreateSessionRequest.LocationFetchFail -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.LocationFetchFailed)
            }
            is QrcTransactionInternal.Action.CreateSessionRequest.Result -> {
                // Only SessionCreated continues: it builds the socket here through createSocket,
                // and onMutate then starts it. InvalidInputFormat and MerchantNotFound both
                // collapse into TechnicalError.
                when(action.result) {
                    is QrcCreateInStoreSessionResult.SessionCreated -> QrcTransactionInternal.State.HasSocket.Connecting(action.result.session, createSocket())
                    is QrcCreateInStoreSessionResult.InvalidInputFormat -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.TechnicalError)
                    is QrcCreateInStoreSessionResult.ActivationNotCompleted -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.ActivationNotCompleted)
                    is QrcCreateInStoreSessionResult.MerchantNotFound -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.TechnicalError)
                    is QrcCreateInStoreSessionResult.FeatureNotEnabledOrMissingPermission -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.FeatureNotEnabled)
                    // Matched with equals rather than a type check, unlike its neighbours.
                    QrcCreateInStoreSessionResult.NoProductName -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.ProductWithoutDescription)
                    is QrcCreateInStoreSessionResult.SellerDataError -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.SellerDataError)
                    is QrcCreateInStoreSessionResult.BackendError -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.BackendError)
                }
            }
            else -> current
        }

    // Before Ready, a Closed socket or any incoming event counts as TechnicalError, whereas the
    // later socket states report a close as NetworkError.
    private fun currentReduce(current: QrcTransactionInternal.State.HasSocket.Connecting, action: QrcTransactionInternal.Action) =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.CancelledByMerchant)
            }
            is QrcTransactionInternal.Action.NotAuthenticated -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
            }
            is QrcTransactionInternal.Action.SocketStateChanged.Ready -> {
                // The same session and socket are carried over, so onMutate only sends the
                // Subscribe message.
                QrcTransactionInternal.State.HasSocket.Subscribing(current.session, current.socket)
            }
            is QrcTransactionInternal.Action.SocketStateChanged.Closed -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.TechnicalError)
            }
            is QrcTransactionInternal.Action.SocketStateChanged.Event -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.TechnicalError)
            }
            else -> {
                current
            }
        }

    // Socket events may skip ahead. In Subscribing, a Scanned, Processed or Completed event moves
    // straight to that stage without first seeing Subscribed.
    private fun currentReduce(current: QrcTransactionInternal.State.HasSocket.Subscribing, action: QrcTransactionInternal.Action) =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.CancelledByMerchant)
            }
            is QrcTransactionInternal.Action.NotAuthenticated -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
            }
            is QrcTransactionInternal.Action.SocketStateChanged.Closed -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NetworkError)
            }
            is QrcTransactionInternal.Action.SocketStateChanged.Event -> {
                // Completed carries the ack that FetchingResult needs; Error maps its type to a
                // failure reason.
                when (action.event) {
                    is QrcSocket.EventIn.Subscribed -> QrcTransactionInternal.State.HasSocket.Subscribed(current.session, current.socket)
                    is QrcSocket.EventIn.Scanned -> QrcTransactionInternal.State.HasSocket.Scanned(current.session, current.socket)
                    is QrcSocket.EventIn.Processed -> QrcTransactionInternal.State.HasSocket.Processed(current.session, current.socket)
                    is QrcSocket.EventIn.Completed -> QrcTransactionInternal.State.FetchingResult(action.event.ack, current.session)
                    is QrcSocket.EventIn.Error -> QrcTransactionInternal.State.Failed(info.id, action.event.type.toFailureReason())
                }
            }
            else -> {
                current
            }
        }

    // Behaves like Subscribing, except that a repeated Subscribed event keeps the current state.
    private fun currentReduce(current: QrcTransactionInternal.State.HasSocket.Subscribed, action: QrcTransactionInternal.Action) =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.CancelledByMerchant)
            }
            is QrcTransactionInternal.Action.NotAuthenticated -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
            }
            is QrcTransactionInternal.Action.SocketStateChanged.Closed -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NetworkError)
            }
            is QrcTransactionInternal.Action.SocketStateChanged.Event -> {
                when (action.event) {
                    is QrcSocket.EventIn.Subscribed -> current
                    is QrcSocket.EventIn.Scanned -> QrcTransactionInternal.State.HasSocket.Scanned(current.session, current.socket)
                    is QrcSocket.EventIn.Processed -> QrcTransactionInternal.State.HasSocket.Processed(current.session, current.socket)
                    is QrcSocket.EventIn.Completed -> QrcTransactionInternal.State.FetchingResult(action.event.ack, current.session)
                    is QrcSocket.EventIn.Error -> QrcTransactionInternal.State.Failed(info.id, action.event.type.toFailureReason())
                }
            }
            else -> {
                current
            }
        }

    // Progress only moves forward: Subscribed or Scanned events that arrive after a scan are
    // ignored.
    private fun currentReduce(current: QrcTransactionInternal.State.HasSocket.Scanned, action: QrcTransactionInternal.Action) =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.CancelledByMerchant)
            }
            is QrcTransactionInternal.Action.NotAuthenticated -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
            }
            is QrcTransactionInternal.Action.SocketStateChanged.Closed -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NetworkError)
            }
            is QrcTransactionInternal.Action.SocketStateChanged.Event -> {
                when (action.event) {
                    is QrcSocket.EventIn.Subscribed -> current
                    is QrcSocket.EventIn.Scanned -> current
                    is QrcSocket.EventIn.Processed -> QrcTransactionInternal.State.HasSocket.Processed(current.session, current.socket)
                    is QrcSocket.EventIn.Completed -> QrcTransactionInternal.State.FetchingResult(action.event.ack, current.session)
                    is QrcSocket.EventIn.Error -> QrcTransactionInternal.State.Failed(info.id, action.event.type.toFailureReason())
                }
            }
            else -> {
                current
            }
        }

    // Once processed, Cancel is ignored, so the merchant can no longer cancel. NotAuthenticated, a
    // closed socket and an Error event still fail the transaction.
    private fun currentReduce(current: QrcTransactionInternal.State.HasSocket.Processed, action: QrcTransactionInternal.Action) =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> {
                current
            }
            is QrcTransactionInternal.Action.NotAuthenticated -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
            }
            is QrcTransactionInternal.Action.SocketStateChanged.Closed -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NetworkError)
            }
            is QrcTransactionInternal.Action.SocketStateChanged.Event -> {
                when (action.event) {
                    is QrcSocket.EventIn.Subscribed -> current
                    is QrcSocket.EventIn.Scanned -> current
                    is QrcSocket.EventIn.Processed -> current
                    is QrcSocket.EventIn.Completed -> QrcTransactionInternal.State.FetchingResult(action.event.ack, current.session)
                    is QrcSocket.EventIn.Error -> QrcTransactionInternal.State.Failed(info.id, action.event.type.toFailureReason())
                }
            }
            else -> {
                current
            }
        }

    // The socket is already stopped here, so socket actions fall to else; Cancel is ignored, as in
    // Processed.
    private fun currentReduce(current: QrcTransactionInternal.State.FetchingResult, action: QrcTransactionInternal.Action) =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> {
                current
            }
            is QrcTransactionInternal.Action.NotAuthenticated -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
            }
            is QrcTransactionInternal.Action.GetInStoreSessionResultRequest.Error -> {
                QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NetworkError)
            }
            is QrcTransactionInternal.Action.GetInStoreSessionResultRequest.Result -> {
                // Completed carries the payment into the final state; NotFound becomes
                // TechnicalError.
                when(action.result) {
                    is QrcGetInStoreSessionResult.Completed -> QrcTransactionInternal.State.Completed(info.id, action.result.payment)
                    is QrcGetInStoreSessionResult.NotFound -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.TechnicalError)
                    is QrcGetInStoreSessionResult.FeatureNotEnabledOrMissingPermission -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.FeatureNotEnabled)
                    is QrcGetInStoreSessionResult.SellerDataError -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.SellerDataError)
                    is QrcGetInStoreSessionResult.BackendError -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.BackendError)
                }
            }
            else -> {
                current
            }
        }

    // Completed is terminal: every action returns the same state, so onMutate starts nothing more.
    private fun currentReduce(current: QrcTransactionInternal.State.Completed, action: QrcTransactionInternal.Action) = current

    // Failed is terminal too; any session cancellation was already requested on the transition
    // into it.
    private fun currentReduce(current: QrcTransactionInternal.State.Failed, action: QrcTransactionInternal.Action) = current
}
