/*
 * Wraps an OkHttp WebSocket behind a small action and state interface for one payment session.
 * Callers post Start, Send and Stop actions, which run on the given EventsLoop, and observe a
 * state that becomes Ready on open, Event for each incoming message, and Closed on close or
 * failure. Outgoing events are serialized to JSON text, and incoming text is parsed into EventIn;
 * unparseable or unknown messages become Error events instead of exceptions.
 */
package com.zalsavel.android.qrc.network

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.state.stateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.qrc.util.getStringOrNull
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The live channel of a payment session. Messages are JSON objects with a "type": the SDK sends Subscribe with the
 * session id; the backend answers Subscribed, then Scanned, Processed and Completed (with the ack to fetch the
 * result from) as the buyer pays, or Error with an "errorType".
 */
interface QrcSocket {
    /**
     * Fully qualified because inside this interface the bare name State means the nested sealed
     * class below.
     */
    val state: com.zalsavel.android.commons.state.State<State>

    fun action(action: Action)

    sealed class State {
        object Ready : State()
        class Event(val event: EventIn) : State()
        object Closed : State()
    }

    sealed class Action {
        class Start(val wssUrl: String) : Action()
        object Stop : Action()
        class Send(val event: EventOut) : Action()
    }

    sealed class EventOut {
        class Subscribe(val sessionId: String) : EventOut()
    }

    sealed class EventIn {
        object Subscribed : EventIn()
        object Scanned : EventIn()
        object Processed : EventIn()
        class Completed(val ack: String) : EventIn()
        class Error(val type: ErrorType) : EventIn()
    }

    /**
     * Unknown has no wire name of its own; toEventIn produces it for any missing or unrecognized
     * "errorType" and for an unrecognized "type".
     */
    sealed class ErrorType {
        object CaptureIssue : ErrorType()
        object FailedToHandle : ErrorType()
        object IllegalState : ErrorType()
        object Failed : ErrorType()
        object Unknown : ErrorType()
        object Timeout : ErrorType()
        object Cancelled : ErrorType()
    }

    companion object
}

internal fun QrcSocket.Companion.create(id: UUID, okHttpClient: OkHttpClient, eventsLoop: EventsLoop, log: Log): QrcSocket =
    QrcSocketImpl(okHttpClient, eventsLoop, log.get("QrcSocket").get(id.toString()))

private class QrcSocketImpl(
    private val okHttpClient: OkHttpClient,
    private val eventsLoop: EventsLoop,
    private val log: Log
) : QrcSocket {
    override val state = SocketState()

    // Read and written only inside work posted to eventsLoop; the listener callbacks use the
    // WebSocket passed to them, not this field.
    private var webSocket: WebSocket? = null

    private val listener = object : WebSocketListener() {
        // These callbacks run on OkHttp's threads, not on eventsLoop, and only update the state.
        override fun onOpen(webSocket: WebSocket, response: Response) = state.set(QrcSocket.State.Ready)

        override fun onMessage(webSocket: WebSocket, text: String) {
            log.d("<-- $text")
            state.set(QrcSocket.State.Event(text.toEventIn()))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close with the same code so the closing handshake completes and
            // onClosed follows.
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = state.set(QrcSocket.State.Closed)

        // A failure ends in the same Closed state as a normal close, so observers need handle only
        // one terminal state; the cause goes only to the log.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            log.e("Socket failed", t)
            state.set(QrcSocket.State.Closed)
        }
    }

    // Every action is posted to eventsLoop rather than run on the caller's thread, so the
    // webSocket field is handled only there.
    override fun action(action: QrcSocket.Action) = eventsLoop.post {
        when (action) {
            is QrcSocket.Action.Start -> if (webSocket == null) {
                webSocket = okHttpClient.newWebSocket(Request.Builder().url(action.wssUrl).build(), listener)
            }
            is QrcSocket.Action.Stop -> {
                // 1000 is the WebSocket normal-closure code; the Closed state comes later through
                // the listener's onClosed.
                webSocket?.close(1000, null)
                webSocket = null
            }
            is QrcSocket.Action.Send -> {
                val text = action.event.toJson()
                log.d("--> $text")
                // Before Start or after Stop the field is null, so the text is logged but not
                // sent.
                webSocket?.send(text)
            }
        }
    }
}

/** Tells observers only of what the socket itself did: a socket not yet started has nothing to tell. */
private class SocketState : com.zalsavel.android.commons.state.State<QrcSocket.State> {
    /**
     * Null means no socket event has happened yet.
     */
    private val inner = MutableState<QrcSocket.State?>(null)
    private val observers = mutableMapOf<StateObserver<QrcSocket.State>, StateObserver<QrcSocket.State?>>()

    /**
     * A socket that was never started reads as Closed.
     */
    override fun get() = inner.get() ?: QrcSocket.State.Closed

    fun set(value: QrcSocket.State) = inner.set(value)

    /**
     * Synchronized so adding and removing from different threads cannot corrupt the wrapper map.
     */
    @Synchronized
    override fun addObserver(observer: StateObserver<QrcSocket.State>, loop: EventsLoop?) {
        // The wrapper drops null, so observers see only values set by the socket callbacks, never
        // the unset start value.
        val nonNullObserver = stateObserver<QrcSocket.State?> { it?.let(observer::onNext) }
        // Keeps the wrapper so removeObserver can unregister the exact object that was added to
        // inner.
        observers[observer] = nonNullObserver
        inner.addObserver(nonNullObserver, loop)
    }

    @Synchronized
    override fun removeObserver(observer: StateObserver<QrcSocket.State>) {
        observers.remove(observer)?.let(inner::removeObserver)
    }
}

/**
 * The when must cover every EventOut, so a new outgoing event does not compile until it has a JSON
 * form here.
 */
private fun QrcSocket.EventOut.toJson(): String = when (this) {
    is QrcSocket.EventOut.Subscribe -> JSONObject().put("type", "Subscribe").put("sessionId", sessionId)
}.toString()

/**
 * Text that is not a JSON object becomes Error(FailedToHandle), as does a Completed without a
 * string "ack". For example, {"type":"Completed"} gives Error(FailedToHandle),
 * {"type":"Error","errorType":"X"} gives Error(Unknown), and {"type":"Ping"} gives Error(Unknown).
 */
private fun String.toEventIn(): QrcSocket.EventIn {
    val json = runCatching { JSONObject(this) }.getOrNull()
        ?: return QrcSocket.EventIn.Error(QrcSocket.ErrorType.FailedToHandle)
    return when (json.getStringOrNull("type")) {
        "Subscribed" -> QrcSocket.EventIn.Subscribed
        "Scanned" -> QrcSocket.EventIn.Scanned
        "Processed" -> QrcSocket.EventIn.Processed
        "Completed" -> json.getStringOrNull("ack")?.let { QrcSocket.EventIn.Completed(it) }
            ?: QrcSocket.EventIn.Error(QrcSocket.ErrorType.FailedToHandle)
        "Error" -> QrcSocket.EventIn.Error(
            when (json.getStringOrNull("errorType")) {
                "CaptureIssue" -> QrcSocket.ErrorType.CaptureIssue
                "FailedToHandle" -> QrcSocket.ErrorType.FailedToHandle
                "IllegalState" -> QrcSocket.ErrorType.IllegalState
                "Failed" -> QrcSocket.ErrorType.Failed
                "Timeout" -> QrcSocket.ErrorType.Timeout
                "Cancelled" -> QrcSocket.ErrorType.Cancelled
                else -> QrcSocket.ErrorType.Unknown
            }
        )
        else -> QrcSocket.EventIn.Error(QrcSocket.ErrorType.Unknown)
    }
}
