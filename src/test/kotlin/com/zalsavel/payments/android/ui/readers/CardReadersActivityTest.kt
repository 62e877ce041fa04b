/*
 * Runs CardReadersActivity end to end under Robolectric, with a CardReader reachable through
 * ReaderLink and analytics collected by StandIns.analytics. Each test waits for requirements to be
 * Granted and clears any paired reader, then taps connect, picks the model and starts scanning.
 * The tests cover a full bond confirmed on phone and reader, a failed bond, and a denied Bluetooth
 * requirement that opens the enable screen and resumes scanning. A sign-out case resumes scanning
 * after a browser sign-in. Screen text is read from views, and pairing analytics are checked as
 * ordered actions within one session.
 */
package com.zalsavel.payments.android.ui.readers

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.talrafen.gozerotouch.R
import com.zalsavel.payments.android.readers.core.PairedReaderStorage
import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderLink
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.Requirement
import com.zalsavel.payments.android.readers.core.RequirementsChecker
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import device.CardReader
import device.Host
import standin.StandIns
import device.ReadersInReach
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardReadersActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val reader = CardReader("00:11:22:33:44:55", "Reader 0042", ReaderModel.DatecsV2, ReaderColor.Ocean)
    /**
     * Lazy, so the activity is only built on first use in a test, after setUp has prepared
     * requirements and the reader link.
     */
    private val activity by lazy { Robolectric.buildActivity(CardReadersActivity::class.java).setup().get() }

    @Before
    fun setUp() {
        Host.ready()
        // A new RequirementsChecker is created on each poll and asked for its state.
        StandIns.awaitMain { RequirementsChecker.create(app).state.get() == RequirementsChecker.State.Granted }
        ReaderLink.connector = ReadersInReach(reader)
        // Clears any reader paired by an earlier test so pairing starts from none.
        PairedReaderStorage(app).reader = null
    }

    @Test
    fun `connects a reader through every step, reporting each`() {
        Host.bondable(reader, true)
        toScanning()
        // The reader advertises twice, yet only one FoundDevice action is expected below.
        Host.advertise(reader)
        Host.advertise(reader)
        option("Reader 0042 (on)")
        assertEquals(reader.displayedCode, text(R.id.card_readers_message))
        click(R.id.card_readers_primary)
        // Confirms on the reader and stops advertising, after which the title should show bond
        // success.
        reader.person(CardReader.Input.ConfirmCode, CardReader.Input.StopAdvertising)
        StandIns.awaitMain { text(R.id.card_readers_title) == app.getString(R.string.card_readers_bond_success) }

        assertEquals(app.getString(R.string.card_readers_paired, "Reader 0042", reader.address), text(R.id.card_readers_paired))
        assertEquals(reader.address, PairedReaderStorage(app).reader?.address)
        val actions = listOf(
            "ViewedWizard", "ClickedStartScanning", "ViewedScanning", "FoundDevice", "ExitedScanning",
            "ViewedBondingStarted", "ViewedConfirmCode", "ClickedConfirmOnPhone", "ClickedConfirmOnReader",
            "ViewedBondingFinalizing", "ViewedAdvertisingStopNeeded", "ViewedBondingFinished"
        )
        // The twelve actions of one session in order; the FoundDevice event at index 3 carries the
        // reader's name, color, power state and type.
        assertEquals(actions, pairingEvents(actions.size).map { it.getString("action") })
        val found = pairingEvents(actions.size)[3].getJSONObject("properties")
        assertEquals("Reader 0042 OCEAN ON DatecsV2", listOf("name", "color", "powerState", "readerType").joinToString(" ") { found.getString(it) })
    }

    @Test
    fun `a failed bond shows as such and nothing is paired`() {
        Host.bondable(reader, false)
        toScanning()
        Host.advertise(reader)
        option("Reader 0042 (on)")

        assertEquals(app.getString(R.string.card_readers_bond_failed), text(R.id.card_readers_title))
        assertEquals("Failed", text(R.id.card_readers_message))
        assertNull(PairedReaderStorage(app).reader)
        // Seven = the first six actions of the successful flow through ViewedBondingStarted, plus
        // ViewedBondingFailed.
        val failed = pairingEvents(7).last()
        assertEquals("ViewedBondingFailed Failed", failed.getString("action") + " " + failed.getJSONObject("properties").getString("reason"))
    }

    @Test
    fun `a denied requirement is shown, asked for, and scanning resumes once it is granted`() {
        setBluetooth(on = false)
        StandIns.awaitMain { RequirementsChecker.create(app).state.get() is RequirementsChecker.State.Denied }
        toScanning()

        assertEquals(app.getString(R.string.card_readers_requirements_denied), text(R.id.card_readers_title))
        option(app.getString(R.string.card_readers_requirement_bluetooth_enabled))
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // The latest session event, once four exist, must be ExitedScanning with reason
        // BluetoothDisabled.
        val exited = pairingEvents(4).last()
        assertEquals("ExitedScanning BluetoothDisabled", exited.getString("action") + " " + exited.getJSONObject("properties").getString("reason"))

        setBluetooth(on = true)
        StandIns.awaitMain { text(R.id.card_readers_title) == app.getString(R.string.card_readers_scanning) }
        // Scanning has resumed after the enable broadcast, so a new advertisement must show up as
        // an option.
        Host.advertise(reader)
        StandIns.awaitMain { options().any { it.text == "Reader 0042 (on)" } }
    }

    @Test
    fun `after sign-out it asks for sign-in, and searches once signed in again at the browser`() {
        // Initialises the SDK so its user can be logged out; the checker must then deny only
        // Authentication.
        ZalsaVelSDK.Instance.init(app, StandIns.CLIENT_ID, StandIns.REDIRECT_URL)
        ZalsaVelSDK.Instance.user.logout()
        StandIns.awaitMain { RequirementsChecker.create(app).state.get() == RequirementsChecker.State.Denied(listOf(Requirement.Authentication)) }
        toScanning()

        assertEquals(app.getString(R.string.card_readers_requirements_denied), text(R.id.card_readers_title))
        option(app.getString(R.string.card_readers_requirement_authentication))
        StandIns.browse(activity)
        StandIns.awaitMain { text(R.id.card_readers_title) == app.getString(R.string.card_readers_scanning) }
    }

    /**
     * Taps connect, picks DatecsV2 by its enum name and taps the primary button to start scanning.
     */
    private fun toScanning() {
        click(R.id.card_readers_connect)
        option(ReaderModel.DatecsV2.name)
        click(R.id.card_readers_primary)
    }

    /**
     * Sets the shadow adapter and broadcasts the matching STATE_ON or STATE_OFF, so receivers for
     * state changes see it.
     */
    private fun setBluetooth(on: Boolean) {
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(on)
        app.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
        )
    }

    /** This screen's pairing events: those of the session that the last wizard view began. */
    private fun pairingEvents(count: Int): List<JSONObject> {
        // Keeps CardReader events whose sessionId matches the last ViewedWizard; with no wizard
        // event the session is null and no event matches.
        fun events(): List<JSONObject> {
            val all = StandIns.analytics.events.filter { it.getString("domain") == "CardReader" }
            val session = all.lastOrNull { it.getString("action") == "ViewedWizard" }?.getJSONObject("properties")?.getString("sessionId")
            return all.filter { it.getJSONObject("properties").getString("sessionId") == session }
        }
        // events() is called again after the wait, so the list includes events that arrived
        // meanwhile.
        StandIns.awaitMain { events().size >= count }
        return events()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Each child of the options layout is cast to Button; a child of another type throws
     * ClassCastException.
     */
    private fun options() = activity.findViewById<LinearLayout>(R.id.card_readers_options).children.map { it as Button }.toList()

    private fun click(id: Int) {
        // Brackets the click with StandIns.awaitMain calls whose condition is always true, the
        // same pattern option uses after its click.
        StandIns.awaitMain { true }
        activity.findViewById<Button>(id).performClick()
        StandIns.awaitMain { true }
    }

    private fun option(text: String) {
        // Waits for an option with exactly this text, then clicks the first such button.
        StandIns.awaitMain { options().any { it.text == text } }
        options().first { it.text == text }.performClick()
        StandIns.awaitMain { true }
    }
}
