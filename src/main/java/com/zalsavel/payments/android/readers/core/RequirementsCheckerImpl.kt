/*
 * Keeps one requirements state that is Granted once no requirement remains denied, and otherwise
 * Denied with the sorted list of what is missing. Bluetooth and location observers, run on the
 * given events loop, and a user-config listener each turn an update into requirements granted and
 * denied. onRequirementChanged folds these into the current state, and the result is stored
 * through state.update.
 */
package com.zalsavel.payments.android.readers.core

import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.state.stateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.core.LocationInfo

/**
 * By default every Requirement value starts denied, so the state stays Denied until each one has
 * been removed by a grant.
 */
internal class RequirementsCheckerImpl(
    zettleAuth: ZettleAuth,
    locationInfo: LocationInfo,
    bluetooth: Bluetooth,
    eventsLoop: EventsLoop,
    initialState: RequirementsChecker.State =
        RequirementsChecker.State.Denied(Requirement.values().toList())
) : RequirementsChecker {

    private val bluetoothStateObserver: StateObserver<Bluetooth.State> =
        stateObserver { bluetoothState ->
            state.update { reduce(it, bluetoothState) }
        }

    private val locationInfoStateObserver: StateObserver<LocationInfo.State> =
        stateObserver { locationState ->
            state.update { reduce(it, locationState) }
        }

    private val userConfigObserver: (UserConfig?) -> Unit =
        { userConfig -> state.update { reduce(it, userConfig) } }

    override val state: MutableState<RequirementsChecker.State> =
        MutableState.create(initialState)

    /**
     * Runs after state is initialized, since Kotlin runs initializers in declaration order, so any
     * observer call during registration already has a state to update.
     */
    init {
        locationInfo.state.addObserver(locationInfoStateObserver, eventsLoop)
        bluetooth.state.addObserver(bluetoothStateObserver, eventsLoop)
        zettleAuth.registerUserConfigUpdateListener(userConfigObserver)
    }

    /**
     * Drops duplicates and orders by enum ordinal, so the same set of requirements always gives
     * the same list, whatever order they were denied in.
     */
    private fun distinctAndSort(requirements: List<Requirement>): List<Requirement> {
        return requirements.distinct().sortedBy { it.ordinal }
    }

    // Applies all granted requirements first, then all denied ones
    private fun onRequirementChanged(
        current: RequirementsChecker.State,
        granted: List<Requirement>,
        denied: List<Requirement>
    ): RequirementsChecker.State {
        // Example: from Granted, location Disabled first grants FineLocationPermission (still
        // Granted), then denies LocationEnabled, giving Denied holding only LocationEnabled.
        var result = current
        for (requirement in granted) {
            result = onRequirementGranted(result, requirement)
        }
        for (requirement in denied) {
            result = onRequirementDenied(result, requirement)
        }
        return result
    }

    private fun onRequirementDenied(
        current: RequirementsChecker.State,
        requirement: Requirement,
    ): RequirementsChecker.State =
        when (current) {
            is RequirementsChecker.State.Granted ->
                RequirementsChecker.State.Denied(listOf(requirement))
            is RequirementsChecker.State.Denied ->
                if (requirement !in current.requirements) {
                    RequirementsChecker.State.Denied(distinctAndSort(current.requirements + requirement))
                } else {
                    current
                }
        }

    private fun onRequirementGranted(
        current: RequirementsChecker.State,
        requirement: Requirement
    ): RequirementsChecker.State =
        when (current) {
            is RequirementsChecker.State.Granted -> current
            is RequirementsChecker.State.Denied -> {
                // Example: from Denied holding BluetoothEnabled and Authentication, granting
                // Authentication leaves only BluetoothEnabled; granting that next empties the list
                // and yields Granted.
                val requirements = current.requirements - requirement
                if (requirements.isEmpty()) {
                    RequirementsChecker.State.Granted
                } else {
                    RequirementsChecker.State.Denied(distinctAndSort(requirements))
                }
            }
        }

    /**
     * Only Disabled counts as a denial; every other Bluetooth state grants BluetoothEnabled.
     */
    private fun reduce(current: RequirementsChecker.State, state: Bluetooth.State) =
        when (state) {
            is Bluetooth.State.Disabled ->
                onRequirementChanged(
                    current = current,
                    granted = emptyList(),
                    denied = listOf(Requirement.BluetoothEnabled)
                )
            else ->
                onRequirementChanged(
                    current = current,
                    granted = listOf(Requirement.BluetoothEnabled),
                    denied = emptyList()
                )
        }

    /**
     * Denied denies only FineLocationPermission and leaves LocationEnabled as it was; Disabled
     * grants FineLocationPermission but denies LocationEnabled; Enabled grants both.
     */
    private fun reduce(current: RequirementsChecker.State, state: LocationInfo.State) =
        when (state) {
            is LocationInfo.State.Denied ->
                onRequirementChanged(
                    current = current,
                    granted = emptyList(),
                    denied = listOf(Requirement.FineLocationPermission)
                )

            is LocationInfo.State.Disabled ->
                onRequirementChanged(
                    current = current,
                    granted = listOf(Requirement.FineLocationPermission),
                    denied = listOf(Requirement.LocationEnabled)
                )

            is LocationInfo.State.Enabled ->
                onRequirementChanged(
                    current = current,
                    granted = listOf(Requirement.LocationEnabled, Requirement.FineLocationPermission),
                    denied = emptyList(),
                )
        }

    /**
     * A null UserConfig denies Authentication and any non-null one grants it, whatever its
     * contents.
     */
    private fun reduce(current: RequirementsChecker.State, userConfig: UserConfig?) =
        when (userConfig) {
            null -> onRequirementChanged(
                current = current,
                granted = emptyList(),
                denied = listOf(Requirement.Authentication)
            )
            else -> onRequirementChanged(
                current = current,
                granted = listOf(Requirement.Authentication),
                denied = emptyList()
            )
        }

}
