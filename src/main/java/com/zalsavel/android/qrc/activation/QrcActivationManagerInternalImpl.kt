/*
 * Runs a state machine for Qrc organization activation. Each action is posted to the events loop,
 * where a per-state extension reducer turns the current state and the action into the next state,
 * which is then stored. Every stored transition goes through onMutate. It starts or stops watching
 * the user config and sends the activate and check-activation requests. The user config observer
 * and the request callbacks only post new actions, so every state change runs inside a task on the
 * events loop. ActivationStorage supplies and updates the enabled flag held by the Activated
 * state.
 */
package com.zalsavel.android.qrc.activation

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.model.OrganizationSettings
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.qrc.activation.QrcActivationManagerInternal.Action
import com.zalsavel.android.qrc.activation.QrcActivationManagerInternal.State
import com.zalsavel.android.qrc.model.QrcCoordinates
import com.zalsavel.android.qrc.network.QrcActivateOrganizationResult
import com.zalsavel.android.qrc.network.QrcCheckActivationResult
import com.zalsavel.android.qrc.network.QrcService
import com.zalsavel.android.qrc.storage.ActivationStorage
import com.zalsavel.payments.android.core.LocationInfo
import java.util.UUID

/**
 * The two settings predicates and the feature string decide how the user config observer
 * classifies the signed-in organization. provideService builds a service bound to one activation
 * id and an optional long connection timeout in seconds.
 */
internal class QrcActivationManagerInternalImpl(
    private val provideService: (activationId: UUID, longConnectionTimeoutSeconds: Long?) -> QrcService,
    private val storage: ActivationStorage,
    private val locationInfo: LocationInfo,
    private val userConfig: com.zalsavel.android.commons.state.State<UserConfig?>,
    private val hasFeatureSettings: (OrganizationSettings?) -> Boolean,
    private val isFeatureCheckoutEnabled: (OrganizationSettings?) -> Boolean,
    private val featureQrcInstore: String,
    private val eventsLoop: EventsLoop,
    log: Log,
    stateFactory: ((oldState: QrcActivationManagerInternal.State, newState: QrcActivationManagerInternal.State) -> Unit) -> MutableState<QrcActivationManagerInternal.State> = { onMutate ->
        MutableState(State.Initial, onMutate = onMutate)
    }
) : QrcActivationManagerInternal {
    private val logger = log["QrcActivationManager"]

    // The factory receives onMutate as the hook that the MutableState calls with the old and new
    // state. The default factory starts in Initial, so nothing is observed or requested until
    // Start arrives.
    override val state: MutableState<QrcActivationManagerInternal.State> = stateFactory(this::onMutate)

    override val publicApi: QrcActivationManager = QrcActivationManager.create(this, eventsLoop)

    // When an organization id is present, NotActivated is posted before the final classification,
    // and both are posted in that order. From Activated, this means Activated goes to NotActivated
    // and back to Activated, which reads storage.isEnabled again. States with no NotActivated
    // branch, such as Activating or CheckingActivation, ignore the first action.
    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(value: UserConfig?) {
            val organizationUUID = value?.userInfo?.organizationUUID
            if (organizationUUID != null) {
                action(Action.NotActivated(organizationUUID))
            }

            // Both predicates are called even when the config is null and are then given null
            // settings.
            val hasSetting = hasFeatureSettings(value?.userInfo?.organizationSettings)
            val activated = isFeatureCheckoutEnabled(value?.userInfo?.organizationSettings)

            // An organization id without settings posts NotActivated first and then
            // NotAuthenticated, so the state ends as NotAuthenticated.
            if (value == null || organizationUUID == null || !hasSetting) {
                action(Action.NotAuthenticated)
            } else {
                if (value.userInfo.features.contains(featureQrcInstore)) {
                    if (activated) {
                        action(Action.Activated(organizationUUID))
                    } else {
                        action(Action.NotActivated(organizationUUID))
                    }
                } else {
                    action(Action.FeatureNotEnabled(organizationUUID))
                }
            }
        }
    }

    // Without a last known location no request is sent and LocationFetchFail is posted at once.
    // Activating handles that action by moving to ActivationFailed with LocationFetchFailed.
    private fun onActivate(id: UUID) {
        val coordinates = locationInfo.lastKnown?.let {
            QrcCoordinates(it.latitude, it.longitude)
        }
        if (coordinates == null) {
            action(Action.ActivateRequest.LocationFetchFail)
            return
        }
        // A null long connection timeout is passed here, while the check request uses 90.
        provideService(id, null).activateOrganization(coordinates) { result ->
            // a failure of the request or of handling its result is reported as an error
            val succeeded = try {
                when (result) {
                    is Result.Success -> {
                        action(Action.ActivateRequest.Result(result.data))
                        true
                    }
                    is Result.Failure -> false
                }
            } catch (e: Exception) {
                false
            }
            // A Failure result, or an exception thrown while posting the Result, ends here.
            // Posting Error is guarded as well, so the callback never throws.
            if (!succeeded) {
                try {
                    action(Action.ActivateRequest.Error)
                } catch (e: Exception) {
                    // ignored
                }
            }
        }
    }

    private fun onCheckActivation(id: UUID, ack: String) {
        // Each check request gets a new service with a 90 second long connection timeout. The ack
        // comes from the earlier activation response.
        provideService(id, 90).checkActivation(ack) { result ->
            // a failure of the request or of handling its result is reported as an error
            val succeeded = try {
                when (result) {
                    is Result.Success -> {
                        action(Action.CheckingActivationRequest.Result(result.data))
                        true
                    }
                    is Result.Failure -> false
                }
            } catch (e: Exception) {
                false
            }
            // Reduced in CheckingActivation, this Error becomes ActivationFailed with
            // NetworkError, and no further checks are sent.
            if (!succeeded) {
                try {
                    action(Action.CheckingActivationRequest.Error)
                } catch (e: Exception) {
                    // ignored
                }
            }
        }
    }

    // Side effects depend only on the kind of transition. If the state is set to the same value,
    // none of the conditions hold, so the observer is not added twice and no request is repeated.
    private fun onMutate(oldState: QrcActivationManagerInternal.State, newState: QrcActivationManagerInternal.State) {
        // start/stop userConfig observation:
        val oldInitial = oldState is State.Initial
        // The observer is added on the first move out of Initial, normally Initial to Starting on
        // Start. It is removed only when Stop returns to Initial.
        if (oldInitial && newState !is State.Initial) {
            userConfig.addObserver(userConfigObserver, eventsLoop)
        }
        if (!oldInitial && newState is State.Initial) {
            userConfig.removeObserver(userConfigObserver)
        }

        // start activation request:
        if (oldState !is State.Activating && newState is State.Activating) {
            onActivate(newState.id)
        }

        // start/resume checking activation:
        if (
            newState is State.CheckingActivation &&
            (oldState !is State.CheckingActivation || oldState.attempt < newState.attempt)
        ) {
            onCheckActivation(newState.id, newState.ack)
        }
    }

    // The when has no else branch, so State has to be covered case by case. A new state needs a
    // new reducer branch here.
    private fun reduce(
        current: QrcActivationManagerInternal.State,
        action: Action
    ): QrcActivationManagerInternal.State =
        when (current) {
            is State.Initial -> current.reduce(action)
            is State.Starting -> current.reduce(action)
            is State.NotAuthenticated -> current.reduce(action)
            is State.FeatureNotEnabled -> current.reduce(action)
            is State.Activating -> current.reduce(action)
            is State.ActivationFailed -> current.reduce(action)
            is State.CheckingActivation -> current.reduce(action)
            is State.NotActivated -> current.reduce(action)
            is State.Activated -> current.reduce(action)
        }

    override fun action(action: QrcActivationManagerInternal.Action) {
        // Posting makes the read, reduce and set run as one task on the events loop. This keeps
        // actions from the observer and the network callbacks from interleaving.
        eventsLoop.post {
            val oldState = state.get()
            val newState = reduce(oldState, action)
            // Ignored actions make the reducers return this, so only real transitions are logged.
            // A newly built state is logged even when it equals the old one, for example
            // SetEnabled with an unchanged value.
            if (newState !== oldState) { // identity comparison
                logger.log(Log.Level.Debug) {
                    "[${action::class.java.simpleName}] changing state " +
                            "from ${oldState::class.java.simpleName} " +
                            "to ${newState::class.java.simpleName}"
                }
            }
            // The state is set even when it did not change. onMutate's transition checks make that
            // a no-op.
            this.state.set(newState)
        }
    }

    // Only Start leaves Initial. Config actions that arrive while stopped are dropped.
    private fun State.Initial.reduce(action: Action) =
        if (action is Action.Start)
            State.Starting
        else
            this

    private fun State.Starting.reduce(action: Action) =
        if (action is Action.Stop)
            State.Initial
        else if (action is Action.NotAuthenticated)
            State.NotAuthenticated
        else if (action is Action.FeatureNotEnabled)
            State.FeatureNotEnabled(action.orgId)
        else if (action is Action.NotActivated)
            State.NotActivated(action.orgId)
        else if (action is Action.Activated)
            // The enabled flag for Activated is always read from storage for that organization and
            // is not taken from the action.
            State.Activated(action.orgId, isEnabled = storage.isEnabled(action.orgId))
        else
            this

    // A repeated NotAuthenticated keeps the current instance.
    private fun State.NotAuthenticated.reduce(action: Action) =
        if (action is Action.Stop)
            State.Initial
        else if (action is Action.FeatureNotEnabled)
            State.FeatureNotEnabled(action.orgId)
        else if (action is Action.NotActivated)
            State.NotActivated(action.orgId)
        else if (action is Action.Activated)
            State.Activated(action.orgId, isEnabled = storage.isEnabled(action.orgId))
        else
            this

    private fun State.FeatureNotEnabled.reduce(action: Action) =
        if (action is Action.Stop)
            State.Initial
        else if (action is Action.NotAuthenticated)
            State.NotAuthenticated
        else if (action is Action.NotActivated)
            State.NotActivated(action.orgId)
        else if (action is Action.Activated)
            State.Activated(action.orgId, isEnabled = storage.isEnabled(action.orgId))
        else
            this

    private fun State.NotActivated.reduce(action: Action) =
        if (action is Action.Stop)
            State.Initial
        else if (action is Action.NotAuthenticated)
            State.NotAuthenticated
        else if (action is Action.FeatureNotEnabled)
            State.FeatureNotEnabled(action.orgId)
        else if (action is Action.Activated)
            State.Activated(action.orgId, isEnabled = storage.isEnabled(action.orgId))
        else if (action is Action.Activate)
            // The activation id comes from the action, and the organization id is kept from the
            // current state.
            State.Activating(action.id, orgId)
        else
            this

    // No Activate or NotActivated branch exists here, so a second Activate during a pending
    // request is ignored and no duplicate request is sent.
    private fun State.Activating.reduce(action: Action) =
        if (action is Action.Stop)
            State.Initial
        else if (action is Action.NotAuthenticated)
            State.NotAuthenticated
        else if (action is Action.FeatureNotEnabled)
            State.FeatureNotEnabled(action.orgId)
        else if (action is Action.Activated)
            State.Activated(action.orgId, isEnabled = storage.isEnabled(action.orgId))
        else if (action is Action.ActivateRequest.LocationFetchFail)
            State.ActivationFailed(orgId, QrcActivationFailureReason.LocationFetchFailed)
        else if (action is Action.ActivateRequest.Error)
            State.ActivationFailed(orgId, QrcActivationFailureReason.NetworkError)
        else if (action is Action.ActivateRequest.Result)
            // SellerDataError and InvalidInputFormat both map to TechnicalError. Only an
            // Activating response moves on to polling, starting at attempt 0 with the returned
            // ack.
            when (val result = action.result) {
                is QrcActivateOrganizationResult.Activating ->
                    State.CheckingActivation(id, orgId, result.ack, attempt = 0)
                is QrcActivateOrganizationResult.BackendError ->
                    State.ActivationFailed(orgId, QrcActivationFailureReason.BackendError)
                is QrcActivateOrganizationResult.SellerDataError ->
                    State.ActivationFailed(orgId, QrcActivationFailureReason.TechnicalError)
                is QrcActivateOrganizationResult.InvalidInputFormat ->
                    State.ActivationFailed(orgId, QrcActivationFailureReason.TechnicalError)
                is QrcActivateOrganizationResult.FeatureNotEnabled ->
                    State.ActivationFailed(orgId, QrcActivationFailureReason.FeatureNotEnabled)
            }
        else
            this

    // Activate retries from the failure. NotActivated from the config observer is ignored, so the
    // failure stays visible.
    private fun State.ActivationFailed.reduce(action: Action) =
        if (action is Action.Stop)
            State.Initial
        else if (action is Action.NotAuthenticated)
            State.NotAuthenticated
        else if (action is Action.FeatureNotEnabled)
            State.FeatureNotEnabled(action.orgId)
        else if (action is Action.Activated)
            State.Activated(action.orgId, isEnabled = storage.isEnabled(action.orgId))
        else if (action is Action.Activate)
            State.Activating(action.id, orgId)
        else
            this

    private fun State.CheckingActivation.reduce(action: Action) =
        if (action is Action.Stop)
            State.Initial
        else if (action is Action.NotAuthenticated)
            State.NotAuthenticated
        else if (action is Action.FeatureNotEnabled)
            State.FeatureNotEnabled(action.orgId)
        else if (action is Action.Activated)
            State.Activated(action.orgId, isEnabled = storage.isEnabled(action.orgId))
        else if (action is Action.CheckingActivationRequest.Error)
            State.ActivationFailed(orgId, QrcActivationFailureReason.NetworkError)
        else if (action is Action.CheckingActivationRequest.Result)
            // NotFound and SellerDataError both map to TechnicalError. Only an Activated response
            // ends polling successfully, and it then reads the stored enabled flag.
            when (val result = action.result) {
                is QrcCheckActivationResult.Retry ->
                    if (attempt > 20) {
                        // give up after too many retries
                        State.NotActivated(orgId)
                    } else {
                        // Retries count up from 0. A Retry at attempt 20 still gives 21, and a
                        // Retry at 21 gives up with NotActivated. In total 22 check requests are
                        // sent, one for each attempt from 0 to 21.
                        State.CheckingActivation(id, orgId, ack, attempt + 1)
                    }
                is QrcCheckActivationResult.BackendError ->
                    State.ActivationFailed(orgId, QrcActivationFailureReason.BackendError)
                is QrcCheckActivationResult.SellerDataError ->
                    State.ActivationFailed(orgId, QrcActivationFailureReason.TechnicalError)
                is QrcCheckActivationResult.NotFound ->
                    State.ActivationFailed(orgId, QrcActivationFailureReason.TechnicalError)
                is QrcCheckActivationResult.FeatureNotEnabled ->
                    State.ActivationFailed(orgId, QrcActivationFailureReason.FeatureNotEnabled)
                is QrcCheckActivationResult.Activated ->
                    State.Activated(orgId, isEnabled = storage.isEnabled(orgId))
            }
        else
            this

    // A repeated Activated action has no branch here, so the stored flag is re-read only through
    // the NotActivated round trip described above.
    private fun State.Activated.reduce(action: Action) =
        if (action is Action.Stop)
            State.Initial
        else if (action is Action.NotAuthenticated)
            State.NotAuthenticated
        else if (action is Action.FeatureNotEnabled)
            State.FeatureNotEnabled(action.orgId)
        else if (action is Action.NotActivated)
            State.NotActivated(action.orgId)
        else if (action is Action.SetEnabled)
            // The new isEnabled is the value returned by storage.setEnabled, not action.enabled
            // itself.
            State.Activated(orgId, isEnabled = storage.setEnabled(orgId, action.enabled))
        else
            this
}
