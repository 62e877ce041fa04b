/*
 * Card reader settings. The activity only hosts CardReadersFragment. That fragment builds a
 * ReaderSettings from a scanner, bonder, storage and analytics reporter, observes its state and
 * redraws the whole screen on each change. A local started flag switches between the paired-reader
 * summary with its Connect button and the wizard. Back steps the wizard back through
 * settings.back() and leaves it when that returns false. Permission and activity results are
 * forwarded to the RequirementRequestDispatcher that made the requests.
 */
package com.zalsavel.payments.android.ui.readers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.talrafen.gozerotouch.R
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.auth.userConfigState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.state.stateObserver
import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.analytics.Gdp
import com.zalsavel.payments.android.bluetooth.BluetoothScanner
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.create
import com.zalsavel.payments.android.readers.core.PairedReaderStorage
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.Requirement
import com.zalsavel.payments.android.readers.core.RequirementsChecker
import com.zalsavel.payments.android.readers.pairing.BleReaderScannerConfiguration
import com.zalsavel.payments.android.readers.pairing.ReaderBonder
import com.zalsavel.payments.android.readers.pairing.ReaderConnectorAnalyticsReporterImpl
import com.zalsavel.payments.android.readers.pairing.ReaderSettings
import com.zalsavel.payments.android.readers.pairing.ReaderSettings.State
import com.zalsavel.payments.android.ui.util.RequirementRequestDispatcher
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Card reader settings: the paired reader, and the pairing wizard to connect one.
 */
class CardReadersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added only on first creation. After recreation the fragment manager restores the
        // existing fragment, and a new one would replace it and lose its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, CardReadersFragment())
                .commitNow()
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, CardReadersActivity::class.java)
    }
}

/** Hosts the wizard; a Fragment, as the requirement requests need one. */
internal class CardReadersFragment : Fragment(R.layout.card_readers_fragment) {

    private lateinit var settings: ReaderSettings
    private lateinit var dispatcher: RequirementRequestDispatcher
    /**
     * Kept so the fragment can detach from settings state when its view goes, since settings lives
     * until onDestroy.
     */
    private var observer: StateObserver<State>? = null
    /**
     * True while the wizard is shown. It is cleared by backing out of the first step or by Done
     * after a bond succeeds. It is not saved, so it is false again after recreation.
     */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context keeps these longer-lived helpers from holding the activity.
        val context = requireContext().applicationContext
        val auth = ZettleAuth.instance
        val analytics = Analytics.Builder(context)
            .adapter(Gdp.Adapter.create(auth.userConfigState, AppInfo.create(context, auth.clientInfo.uniqueDeviceId)))
            .interval(0, TimeUnit.SECONDS)
            .build()
        // One scanner configuration per ReaderModel, built from that model's service. The reporter
        // gets a fresh random UUID string each time the fragment is created.
        settings = ReaderSettings(
            configurations = ReaderModel.values().map { BleReaderScannerConfiguration(it, it.service) },
            requirementsChecker = RequirementsChecker.create(context),
            scanner = BluetoothScanner(context),
            bonder = ReaderBonder(context),
            storage = PairedReaderStorage(context),
            reporter = ReaderConnectorAnalyticsReporterImpl(UUID.randomUUID().toString(), { it.name }, analytics),
        )
        dispatcher = RequirementRequestDispatcher(context)
        // The callback is bound to this fragment's lifecycle. Outside the wizard it hands the
        // press on to the activity's default handling.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            if (!started) {
                // Disabled first so the replayed back press skips this callback instead of coming
                // back to it.
                isEnabled = false
                requireActivity().onBackPressed()
            } else if (!settings.back()) {
                started = false
                render(settings.state.get())
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.card_readers_connect).setOnClickListener {
            // Set before start() so any render after starting shows the wizard.
            started = true
            settings.start()
        }
        // Registered here and removed in onDestroyView, so observing lasts exactly as long as the
        // view.
        observer = stateObserver<State> { render(it) }.also { settings.state.addObserver(it) }
    }

    override fun onDestroyView() {
        observer?.let { settings.state.removeObserver(it) }
        observer = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Settings is closed with the fragment, not the view, because it was created in onCreate.
        settings.close()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Forwarded so the dispatcher can complete a permission request it started from this
        // fragment.
        dispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the request code is passed on; the result code and data are ignored.
        dispatcher.onActivityResult(requestCode)
    }

    /**
     * Rebuilds everything from scratch on each call: summary text, Connect versus wizard
     * visibility, option buttons, title, message and both action buttons. Each state branch fills
     * the options, message and actions and yields the title resource.
     */
    private fun render(state: State) {
        // With no view (back before onViewCreated, or after onDestroyView) there is nothing to
        // draw.
        val view = view ?: return
        val paired = settings.pairedReader
        view.findViewById<TextView>(R.id.card_readers_paired).text =
            if (paired == null) getString(R.string.card_readers_none_paired)
            else getString(R.string.card_readers_paired, paired.name, paired.address)
        view.findViewById<View>(R.id.card_readers_connect).visibility = if (started) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.card_readers_wizard).visibility = if (started) View.VISIBLE else View.GONE

        // Old option buttons are cleared each time so they never pile up across renders.
        val options = view.findViewById<LinearLayout>(R.id.card_readers_options).apply { removeAllViews() }
        // Adds one button per option. A disabled option is shown but cannot be clicked.
        fun option(text: String, enabled: Boolean = true, onClick: () -> Unit) {
            options.addView(Button(requireContext()).apply {
                this.text = text
                isEnabled = enabled
                setOnClickListener { onClick() }
            })
        }
        var message: String? = null
        // Each action pairs a label resource with a click handler; null hides that button.
        var primary: Pair<Int, () -> Unit>? = null
        var secondary: Pair<Int, () -> Unit>? = null
        // The when is exhaustive over State, so any new state must get a branch here to compile.
        val title = when (state) {
            is State.LoadingModels -> R.string.card_readers_loading_models
            is State.SelectModel -> {
                settings.models.forEach { model -> option(model.name) { settings.selectModel(model) } }
                // The Help action is bound to settings.showInfo as a method reference.
                secondary = R.string.card_readers_help to settings::showInfo
                R.string.card_readers_select_model
            }
            is State.Info -> {
                message = getString(R.string.card_readers_help_text)
                R.string.card_readers_help
            }
            is State.StartPairingMode -> {
                message = getString(R.string.card_readers_pairing_mode_text)
                primary = R.string.card_readers_scan to settings::startScanning
                R.string.card_readers_pairing_mode
            }
            is State.Scanning -> {
                state.devices.forEach { device ->
                    val power = getString(if (device.isPowerOn) R.string.card_readers_power_on else R.string.card_readers_power_off)
                    // Readers reporting power off are listed but disabled, with the power text
                    // appended in parentheses.
                    option("${device.name} ($power)", device.isPowerOn) { settings.selectDevice(device) }
                }
                R.string.card_readers_scanning
            }
            is State.RequirementsDenied -> {
                // One button per denied requirement asks the dispatcher to request it through this
                // fragment. Results return through the forwarded callbacks.
                state.requirementsDenied.forEach { requirement ->
                    option(getString(requirementText(requirement))) { dispatcher.request(this, requirement) }
                }
                R.string.card_readers_requirements_denied
            }
            is State.CheckingBondStatus, is State.Bonding -> R.string.card_readers_bonding
            is State.ConfirmCode -> {
                // The code is shown for comparison. The two actions confirm it as matching (true)
                // or differing (false).
                message = state.code
                primary = R.string.card_readers_code_matches to { settings.confirmCode(true) }
                secondary = R.string.card_readers_code_differs to { settings.confirmCode(false) }
                R.string.card_readers_confirm_code
            }
            is State.ConfirmCodeOnReader -> R.string.card_readers_confirm_on_reader
            is State.FinalizingBonding -> R.string.card_readers_finalizing
            is State.AdvertisingStopNeeded -> R.string.card_readers_advertising_stop_needed
            is State.BondSuccess -> {
                message = state.info.name
                // Done leaves the wizard and redraws, so the summary reads settings.pairedReader
                // again.
                primary = R.string.card_readers_done to { started = false; render(settings.state.get()) }
                R.string.card_readers_bond_success
            }
            is State.BondFailed -> {
                message = state.error.name
                // Try again steps back once. The Boolean from back() is discarded so the lambda
                // fits () -> Unit.
                primary = R.string.card_readers_try_again to { settings.back(); Unit }
                R.string.card_readers_bond_failed
            }
        }
        view.findViewById<TextView>(R.id.card_readers_title).setText(title)
        view.findViewById<TextView>(R.id.card_readers_message).apply {
            text = message
            // The message line is hidden whenever a state sets no message.
            visibility = if (message == null) View.GONE else View.VISIBLE
        }
        bind(view.findViewById(R.id.card_readers_primary), primary)
        bind(view.findViewById(R.id.card_readers_secondary), secondary)
    }

    /**
     * Hides the button for a null action; otherwise sets its label and replaces its click
     * listener.
     */
    private fun bind(button: Button, action: Pair<Int, () -> Unit>?) {
        button.visibility = if (action == null) View.GONE else View.VISIBLE
        action?.let { (text, onClick) ->
            button.setText(text)
            button.setOnClickListener { onClick() }
        }
    }

    /**
     * Exhaustive over Requirement, so a new requirement needs its own label here.
     */
    private fun requirementText(requirement: Requirement) = when (requirement) {
        Requirement.FineLocationPermission -> R.string.card_readers_requirement_location_permission
        Requirement.LocationEnabled -> R.string.card_readers_requirement_location_enabled
        Requirement.BluetoothEnabled -> R.string.card_readers_requirement_bluetooth_enabled
        Requirement.Authentication -> R.string.card_readers_requirement_authentication
    }
}
