/*
 * Drives ReaderSettings through its states with a RequirementsChecker fixed at Granted and one BLE
 * scanner configuration per ReaderModel. A device.CardReader is reachable through ReaderLink.
 * Scanning must list only readers of the selected model. Bonding must end in BondFailed with the
 * error set by the reader's rejection, a refusal on the phone, a 60-second wait, back, or a
 * powered-off reader, and nothing is stored as paired.
 */
package com.zalsavel.payments.android.readers.pairing

import android.bluetooth.BluetoothManager
import android.os.Looper
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.payments.android.bluetooth.BluetoothScanner
import com.zalsavel.payments.android.readers.core.PairedReaderStorage
import com.zalsavel.payments.android.readers.core.ReaderLink
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.RequirementsChecker
import com.zalsavel.payments.android.readers.pairing.ReaderSettings.State
import device.CardReader
import device.Host
import device.ReadersInReach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReaderSettingsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val reader = CardReader("00:11:22:33:44:66", "Reader 0007", ReaderModel.DatecsV2)
    /**
     * Receives each new state handed to the reporter.
     */
    private val states = mutableListOf<State>()
    /**
     * Its state never leaves Granted, so requirements never block scanning.
     */
    private val checker = object : RequirementsChecker {
        override val state = MutableState<RequirementsChecker.State>(RequirementsChecker.State.Granted)
    }
    private val settings = ReaderSettings(
        ReaderModel.values().map { BleReaderScannerConfiguration(it, it.service) },
        checker,
        BluetoothScanner(app),
        ReaderBonder(app),
        PairedReaderStorage(app),
        object : ReaderConnectorAnalyticsReporter {
            override fun report(old: State, state: State) {
                states += state
            }
        }
    )

    @Before
    fun setUp() {
        // Before every test: Bluetooth on, the reader reachable through the link and bondable.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        ReaderLink.connector = ReadersInReach(reader)
        Host.bondable(reader, true)
    }

    @Test
    fun `lists readers of the chosen model only, with their power state`() {
        val other = CardReader("00:11:22:33:44:77", "Reader 0001", ReaderModel.DatecsV1)
        // Power is off so isPowerOn false must pass through to the list; the DatecsV1 reader must
        // be filtered out.
        reader.isPowerOn = false
        scan()
        Host.advertise(other)
        Host.advertise(reader)

        val device = (settings.state.get() as State.Scanning).devices.single()
        assertEquals("Reader 0007 false", "${device.name} ${device.isPowerOn}")
    }

    @Test
    fun `bonding fails as the reader, the person, the clock or the radio decides`() {
        bond()
        // The code shown in ConfirmCode must equal the one the reader displays.
        assertEquals(reader.displayedCode, (settings.state.get() as State.ConfirmCode).code)
        settings.confirmCode(true)
        // The phone side confirmed; the reader's person then rejects the code, and idle lets that
        // reach the settings.
        reader.person(CardReader.Input.RejectCode)
        idle()
        assertFailed(ReaderBonder.Error.CodeRejected)

        bond()
        settings.confirmCode(false)
        assertFailed(ReaderBonder.Error.CodeRejected)

        bond()
        settings.confirmCode(true)
        // Moves the main looper clock on 60 seconds so the pending confirm-code timeout fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertFailed(ReaderBonder.Error.ConfirmCodeTimeout)

        bond()
        settings.back()
        assertFailed(ReaderBonder.Error.Cancelled)

        // With power off the bond fails in transport; bond() turns power on only for the
        // advertisement.
        reader.isPowerOn = false
        bond()
        assertFailed(ReaderBonder.Error.TransportError)
        assertNull(PairedReaderStorage(app).reader)
    }

    /**
     * Calls back after the check so the next bond() can scan again.
     */
    private fun assertFailed(error: ReaderBonder.Error) {
        assertEquals(error, (settings.state.get() as State.BondFailed).error)
        settings.back()
    }

    private fun scan() {
        // From StartPairingMode only scanning is needed; from any other state the flow is started
        // and the model chosen first.
        if (settings.state.get() !is State.StartPairingMode) {
            settings.start()
            settings.selectModel(reader.model)
        }
        settings.startScanning()
    }

    /**
     * Advertises with power on so the reader is listed, then restores the previous flag before
     * selecting it, so a powered-off reader can still be chosen.
     */
    private fun bond() {
        scan()
        val powerOn = reader.isPowerOn
        reader.isPowerOn = true
        Host.advertise(reader)
        reader.isPowerOn = powerOn
        settings.selectDevice((settings.state.get() as State.Scanning).devices.single())
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
