/*
 * Public face of QR-code payment activation. It mirrors the internal manager's detailed state as a
 * coarser public state and forwards actions to it. The implementation observes the internal state
 * on the given events loop and maps each value through toPublic. It sets its own MutableState only
 * when the mapped value differs, so observers first see Unknown and afterward only real changes.
 * Each public action is translated into the internal action with the same payload.
 */
package com.zalsavel.android.qrc.activation

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import java.util.UUID

interface QrcActivationManager {
    val state: com.zalsavel.android.commons.state.State<State>

    fun action(action: Action)

    /**
     * The subtypes are objects or data classes, so states with equal contents compare equal, and
     * the change check in the observer depends on that.
     */
    sealed class State {
        object Unknown : State()
        object FeatureNotEnabled : State()
        object NotActivated : State()
        object Activating : State()
        data class ActivationFailed(val reason: QrcActivationFailureReason) : State()
        data class Activated(val enabled: Boolean) : State()
    }

    sealed class Action {
        class Activate(val id: UUID) : Action()
        class SetEnabled(val enabled: Boolean) : Action()
    }

    companion object
}

internal fun QrcActivationManager.Companion.create(
    internal: QrcActivationManagerInternal,
    eventsLoop: EventsLoop
): QrcActivationManager = QrcActivationManagerImpl(internal, eventsLoop)

private class QrcActivationManagerImpl(
    private val internal: QrcActivationManagerInternal,
    eventsLoop: EventsLoop
) : QrcActivationManager {
    // Stays Unknown until the first internal value is delivered on the events loop.
    override val state = MutableState.create<QrcActivationManager.State>(initial = QrcActivationManager.State.Unknown)

    private val observer = object : StateObserver<QrcActivationManagerInternal.State> {
        override fun onNext(value: QrcActivationManagerInternal.State) {
            val mapped = value.toPublic()
            // Several internal states map to one public state; Starting and NotAuthenticated both
            // give Unknown, so such repeats are dropped here.
            if (mapped != state.get()) state.set(mapped)
        }
    }

    init {
        // Registered once at construction and never removed, so the mirror follows the internal
        // state for as long as both live.
        internal.state.addObserver(observer, eventsLoop)
    }

    // The when is exhaustive over the sealed Action, so a new public action does not compile until
    // it is handled here.
    override fun action(action: QrcActivationManager.Action) = when (action) {
        is QrcActivationManager.Action.Activate -> internal.action(QrcActivationManagerInternal.Action.Activate(action.id))
        is QrcActivationManager.Action.SetEnabled -> internal.action(QrcActivationManagerInternal.Action.SetEnabled(action.enabled))
    }
}

/**
 * Initial, Starting and NotAuthenticated all give Unknown, and Activating and CheckingActivation
 * both give Activating, so polling shows as still in progress. Org ids, request ids, ack and
 * attempt are dropped.
 */
private fun QrcActivationManagerInternal.State.toPublic(): QrcActivationManager.State = when (this) {
    is QrcActivationManagerInternal.State.Initial,
    is QrcActivationManagerInternal.State.Starting,
    is QrcActivationManagerInternal.State.NotAuthenticated -> QrcActivationManager.State.Unknown
    is QrcActivationManagerInternal.State.FeatureNotEnabled -> QrcActivationManager.State.FeatureNotEnabled
    is QrcActivationManagerInternal.State.NotActivated -> QrcActivationManager.State.NotActivated
    is QrcActivationManagerInternal.State.Activating,
    is QrcActivationManagerInternal.State.CheckingActivation -> QrcActivationManager.State.Activating
    is QrcActivationManagerInternal.State.ActivationFailed -> QrcActivationManager.State.ActivationFailed(reason)
    is QrcActivationManagerInternal.State.Activated -> QrcActivationManager.State.Activated(isEnabled)
}
