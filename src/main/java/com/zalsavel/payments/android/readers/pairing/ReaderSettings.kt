/*
 * Runs the pairing wizard as a state machine in which the current State gates most public calls; a
 * call made in the wrong state returns without effect. Scanning collects matching devices by
 * address. Choosing a device stops the scan and hands over to ReaderBonder, whose states are
 * published as the wizard's own, and a successful bond is saved to PairedReaderStorage. A
 * requirements observer registered at construction pauses scanning when a requirement is lost and
 * resumes it when all are granted; close removes that observer.
 */
package com.zalsavel.payments.android.readers.pairing

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.stateObserver
import com.zalsavel.payments.android.bluetooth.BluetoothScanner
import com.zalsavel.payments.android.bluetooth.ScanResult
import com.zalsavel.payments.android.readers.core.PairedReaderStorage
import com.zalsavel.payments.android.readers.core.ReaderInfo
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.Requirement
import com.zalsavel.payments.android.readers.core.RequirementsChecker
import com.zalsavel.payments.android.readers.vendors.datecs.AdvertData

/**
 * The reader pairing wizard: choose a model, put the reader in pairing mode, scan, pick it, bond. Every transition
 * goes to the reporter. Driven from the main thread.
 */
class ReaderSettings internal constructor(
    private val configurations: List<ReaderScannerConfiguration>,
    private val requirementsChecker: RequirementsChecker,
    private val scanner: BluetoothScanner,
    private val bonder: ReaderBonder,
    private val storage: PairedReaderStorage,
    reporter: ReaderConnectorAnalyticsReporter,
) {

    /**
     * The states from Bonding through BondFailed are set by ReaderBonder through the callback
     * passed in selectDevice.
     */
    sealed class State {
        object LoadingModels : State()
        object SelectModel : State()
        object Info : State()
        object StartPairingMode : State()
        class Scanning(val model: ReaderModel, val devices: List<Device>) : State()
        class RequirementsDenied(val requirementsDenied: List<Requirement>) : State()
        object CheckingBondStatus : State()
        class Bonding(val model: ReaderModel) : State()
        class ConfirmCode(val model: ReaderModel, val code: String) : State()
        class ConfirmCodeOnReader(val model: ReaderModel) : State()
        class FinalizingBonding(val model: ReaderModel) : State()
        class AdvertisingStopNeeded(val model: ReaderModel) : State()
        class BondSuccess(val info: ReaderInfo) : State()
        class BondFailed(val error: ReaderBonder.Error, val model: ReaderModel) : State()
    }

    private val mutableState = MutableState<State>(State.LoadingModels) { old, new -> reporter.report(old, new) }
    val state: com.zalsavel.android.commons.state.State<State> = mutableState

    /**
     * Filled by start in the order of the configurations; empty until start runs.
     */
    var models: List<ReaderModel> = emptyList()
        private set

    /** The model chosen in SelectModel, kept for the steps that don't carry it. */
    private var model: ReaderModel? = null

    /**
     * Acts only while scanning or denied: a lost requirement stops the scan, regained requirements
     * restart it with the chosen model, and a changed list of missing requirements replaces the
     * shown one.
     */
    private val requirementsObserver = stateObserver<RequirementsChecker.State> { requirements ->
        when (val current = mutableState.get()) {
            is State.Scanning -> if (requirements is RequirementsChecker.State.Denied) {
                scanner.stop()
                mutableState.set(State.RequirementsDenied(requirements.requirements))
            }
            is State.RequirementsDenied -> when (requirements) {
                is RequirementsChecker.State.Granted -> model?.let { scan(it) }
                is RequirementsChecker.State.Denied -> if (requirements.requirements != current.requirementsDenied) {
                    mutableState.set(State.RequirementsDenied(requirements.requirements))
                }
            }
            else -> Unit
        }
    }

    init {
        requirementsChecker.state.addObserver(requirementsObserver)
    }

    /** The paired reader, if any. */
    val pairedReader: ReaderInfo?
        get() = storage.reader

    fun start() {
        mutableState.set(State.LoadingModels)
        // LoadingModels is published before SelectModel, so each start reports both transitions.
        models = configurations.map { it.readerModel }
        mutableState.set(State.SelectModel)
    }

    fun selectModel(model: ReaderModel) {
        // The chosen model is kept for the first scan and for rescans once requirements return.
        if (mutableState.get() !is State.SelectModel) return
        this.model = model
        mutableState.set(State.StartPairingMode)
    }

    fun startScanning() {
        if (mutableState.get() !is State.StartPairingMode) return
        model?.let { scan(it) }
    }

    private fun scan(model: ReaderModel) {
        // Scanning is published before requirements are checked, so a denied check shows Scanning
        // followed by RequirementsDenied.
        mutableState.set(State.Scanning(model, emptyList()))
        when (val requirements = requirementsChecker.state.get()) {
            is RequirementsChecker.State.Denied -> mutableState.set(State.RequirementsDenied(requirements.requirements))
            is RequirementsChecker.State.Granted ->
                scanner.start(configuration(model).scannerSettings) { onScanResult(model, it) }
        }
    }

    private fun onScanResult(model: ReaderModel, result: ScanResult) {
        // Results that arrive after the wizard has left Scanning, or that belong to other models,
        // are dropped.
        val current = mutableState.get() as? State.Scanning ?: return
        val configuration = configuration(model)
        if (!configuration.isDesiredModel(result)) return
        val device = Device(
            address = result.address,
            name = result.name ?: result.address,
            rssi = result.rssi,
            color = AdvertData.wrap(result.manufacturerData).color,
            isPowerOn = configuration.isPowerOn(result),
        )
        // A device already listed is replaced in place, which keeps first-seen order: with A and B
        // listed, a new result for A gives A', B, and a result for C gives A, B, C.
        val devices = if (current.devices.any { it.address == device.address }) {
            current.devices.map { if (it.address == device.address) device else it }
        } else {
            current.devices + device
        }
        mutableState.set(State.Scanning(model, devices))
    }

    fun selectDevice(device: Device) {
        val current = mutableState.get() as? State.Scanning ?: return
        scanner.stop()
        mutableState.set(State.CheckingBondStatus)
        // A successful bond is saved before its state is published, so pairedReader already
        // returns it when observers see BondSuccess.
        bonder.bond(current.model, device) { state ->
            if (state is State.BondSuccess) storage.reader = state.info
            mutableState.set(state)
        }
    }

    /** The person's answer to "does the code on the reader match?". */
    fun confirmCode(accepted: Boolean) {
        // Forwarded only while the code is shown; ReaderBonder also ignores the answer when no
        // link is open.
        if (mutableState.get() is State.ConfirmCode) bonder.confirmCode(accepted)
    }

    fun showInfo() {
        if (mutableState.get() is State.SelectModel) mutableState.set(State.Info)
    }

    /** One step back; false when the wizard has nothing to go back to. */
    fun back(): Boolean {
        // Bonding steps go back by cancelling, which publishes BondFailed with Cancelled through
        // the bonder's callback; SelectModel, LoadingModels and BondSuccess have no earlier step.
        when (mutableState.get()) {
            is State.Info, is State.StartPairingMode -> mutableState.set(State.SelectModel)
            is State.Scanning, is State.RequirementsDenied, is State.BondFailed -> {
                scanner.stop()
                mutableState.set(State.StartPairingMode)
            }
            is State.CheckingBondStatus, is State.Bonding, is State.ConfirmCode, is State.ConfirmCodeOnReader,
            is State.FinalizingBonding, is State.AdvertisingStopNeeded -> bonder.cancel()
            else -> return false
        }
        return true
    }

    fun close() {
        requirementsChecker.state.removeObserver(requirementsObserver)
        scanner.stop()
        // Cancelling after the observer is removed still publishes BondFailed when a bond was
        // running.
        bonder.cancel()
    }

    /**
     * Throws NoSuchElementException when no configuration has this model, for example a model
     * passed to selectModel that is not in the list.
     */
    private fun configuration(model: ReaderModel) = configurations.first { it.readerModel == model }
}
