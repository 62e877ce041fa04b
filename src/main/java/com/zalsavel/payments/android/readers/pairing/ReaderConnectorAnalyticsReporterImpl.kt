/*
 * Turns pairing wizard state changes into analytics events. report compares the previous and new
 * State and, for each transition rule that matches, calls dispatch. dispatch builds a JSON
 * property set with the session, an optional reader type, a reason and device details, then sends
 * it as a Gdp.Event through Analytics. One call can send several events, in the order the checks
 * appear, and a transition that matches no rule sends nothing.
 */
package com.zalsavel.payments.android.readers.pairing

import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.analytics.Gdp
import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.Requirement
import com.zalsavel.payments.android.readers.pairing.ReaderSettings.State
import org.json.JSONObject

class ReaderConnectorAnalyticsReporterImpl(
    private val sessionId: String,
    private val readerTypeProvider: (ReaderModel) -> String,
    private val analytics: Analytics
) : ReaderConnectorAnalyticsReporter {

    /**
     * The checks are separate ifs, not else-ifs, so SelectModel to Scanning sends both
     * ClickedStartScanning and then ViewedScanning.
     */
    override fun report(old: State, state: State) {
        if (old !is State.SelectModel && state is State.SelectModel) {
            dispatch("ViewedWizard", "Wizard")
        }

        if (old is State.SelectModel && state is State.Scanning) {
            dispatch("ClickedStartScanning", "Scanning", state.model)
        }

        if (old is State.StartPairingMode && state is State.Scanning) {
            dispatch("ClickedStartScanning", "Scanning", state.model)
        }

        // Scanning to Scanning is excluded here, so updates to the device list do not repeat the
        // view event.
        if (old !is State.Scanning && state is State.Scanning) {
            dispatch("ViewedScanning", "Scanning", state.model)
        }

        if (old is State.Scanning && state is State.Scanning) {
            // Reports only the first device that has no old match on both address and power state,
            // so a power toggle counts as new. For example, old [A off] and new [A on, B] reports
            // A only.
            state.devices.firstOrNull { newDevice ->
                old.devices.none { oldDevice ->
                    oldDevice.address == newDevice.address &&
                        oldDevice.isPowerOn == newDevice.isPowerOn
                }
            }?.let { newDevice ->
                dispatch("FoundDevice", "Scanning", state.model, null, newDevice)
            }
        }

        // Leaving Scanning for any of these three states is reported as a cancel, using the model
        // held by the old Scanning state.
        if (old is State.Scanning &&
            (state is State.CheckingBondStatus || state is State.StartPairingMode || state is State.LoadingModels)
        ) {
            dispatch("ExitedScanning", "Scanning", old.model, reason = "Cancelled")
        }

        if (old is State.Scanning && state is State.RequirementsDenied) {
            // Only the first denied requirement sets the reason, so any later denials are not
            // reported.
            val reason = when (state.requirementsDenied.first()) {
                Requirement.FineLocationPermission -> "MissingPermission"
                Requirement.LocationEnabled -> "LocationDisabled"
                Requirement.Authentication -> "Authentication"
                Requirement.BluetoothEnabled -> "BluetoothDisabled"
            }
            dispatch("ExitedScanning", "Scanning", old.model, reason = reason)
        }

        if (old is State.CheckingBondStatus && state is State.Bonding) {
            dispatch("ViewedBondingStarted", "Bonding", state.model)
        }

        if (old !is State.ConfirmCode && state is State.ConfirmCode) {
            dispatch("ViewedConfirmCode", "Bonding", state.model)
        }

        if (old is State.ConfirmCode && state is State.ConfirmCodeOnReader) {
            dispatch("ClickedConfirmOnPhone", "Bonding", state.model)
        }

        if (old is State.ConfirmCodeOnReader && state is State.FinalizingBonding) {
            dispatch("ClickedConfirmOnReader", "Bonding", state.model)
        }

        if (old !is State.FinalizingBonding && state is State.FinalizingBonding) {
            dispatch("ViewedBondingFinalizing", "Bonding", state.model)
        }

        if (old !is State.AdvertisingStopNeeded && state is State.AdvertisingStopNeeded) {
            dispatch("ViewedAdvertisingStopNeeded", "Bonding", state.model)
        }

        if (old !is State.BondSuccess && state is State.BondSuccess) {
            // BondSuccess carries its model inside info rather than directly.
            dispatch("ViewedBondingFinished", "Bonding", state.info.model)
        }

        if (old !is State.BondFailed && state is State.BondFailed) {
            // Because this when is used as a value, it must cover every Error case, so adding a
            // new one requires a mapping here.
            val errorCode = when (state.error) {
                ReaderBonder.Error.Cancelled -> "Canceled"
                ReaderBonder.Error.Failed -> "Failed"
                ReaderBonder.Error.TransportError -> "TransportError"
                ReaderBonder.Error.InvalidHardware -> "HardwareError"
                ReaderBonder.Error.CodeRejected -> "CodeRejected"
                ReaderBonder.Error.ConfirmCodeTimeout -> "Timeout"
                ReaderBonder.Error.InvalidPublicKey -> "InvalidPublicKey"
                ReaderBonder.Error.InvalidNonce -> "InvalidNonce"
                ReaderBonder.Error.NoEncryption -> "NoEncryption"
            }
            dispatch("ViewedBondingFailed", "Bonding", state.model, errorCode)
        }

        if (old !is State.Info && state is State.Info) {
            dispatch("ViewedHelpView", "HelpView")
        }
    }

    /**
     * The defaults let callers omit model, reason and device, and each absent value leaves its key
     * out of the properties.
     */
    private fun dispatch(
        action: String,
        page: String,
        model: ReaderModel? = null,
        reason: String? = null,
        device: Device? = null,
    ) {
        val properties = JSONObject().apply {
            put("sdkVersion", "1.25.0")
            put("sessionId", sessionId)
            model?.let {
                put("readerType", readerTypeProvider(model))
            }
            reason?.let {
                put("reason", reason)
            }
            // Device details add the name, the signal strength widened to Long, and the color and
            // power text from the helpers below.
            device?.let {
                put("name", it.name)
                put("rssi", it.rssi.toLong())
                put("color", toReaderColorDescription(it))
                put("powerState", toPowerStateDescription(it))
            }
        }

        // Category and subcategory are fixed, so only page and action vary between events.
        analytics.dispatch(Gdp.Event("CardReader", "Pairing", page, action, properties))
    }

    private fun toReaderColorDescription(device: Device) = when (device.color) {
        ReaderColor.Black -> "DARK"
        ReaderColor.White -> "LIGHT"
        ReaderColor.Ocean -> "OCEAN"
        // Unknown still writes a color key, with an empty value.
        ReaderColor.Unknown -> ""
    }

    private fun toPowerStateDescription(device: Device) = if (device.isPowerOn) {
        "ON"
    } else {
        "OFF"
    }
}
