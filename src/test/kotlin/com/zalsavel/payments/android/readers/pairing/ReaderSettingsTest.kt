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
    private val states = mutableListOf<State>()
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
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        ReaderLink.connector = ReadersInReach(reader)
        Host.bondable(reader, true)
    }

    @Test
    fun `lists readers of the chosen model only, with their power state`() {
        val other = CardReader("00:11:22:33:44:77", "Reader 0001", ReaderModel.DatecsV1)
        reader.isPowerOn = false
        scan()
        Host.advertise(other)
        Host.advertise(reader)

        val device = (settings.state.get() as State.Scanning).devices.single()
        assertEquals("Reader 0007 false", "${device.name} ${device.isPowerOn}")
    }

    @Test
    fun `a denied requirement stops scanning until it is granted`() {
        scan()
        checker.state.set(RequirementsChecker.State.Denied(listOf(com.zalsavel.payments.android.readers.core.Requirement.BluetoothEnabled)))
        idle()
        Host.advertise(reader)
        assertEquals(State.RequirementsDenied::class, settings.state.get()::class)

        checker.state.set(RequirementsChecker.State.Granted)
        idle()
        Host.advertise(reader)
        assertEquals(1, (settings.state.get() as State.Scanning).devices.size)
    }

    @Test
    fun `the phone shows the reader's code, and a code rejected on the reader fails the bond`() {
        bond()
        assertEquals(reader.displayedCode, (settings.state.get() as State.ConfirmCode).code)
        settings.confirmCode(true)
        reader.person(CardReader.Input.RejectCode)
        idle()

        assertEquals(ReaderBonder.Error.CodeRejected, (settings.state.get() as State.BondFailed).error)
        assertNull(PairedReaderStorage(app).reader)
    }

    @Test
    fun `bonding fails as the reader, the person or the clock decides`() {
        bond()
        settings.confirmCode(false)
        assertEquals(ReaderBonder.Error.CodeRejected, (settings.state.get() as State.BondFailed).error)

        settings.back()
        bond()
        settings.confirmCode(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(ReaderBonder.Error.ConfirmCodeTimeout, (settings.state.get() as State.BondFailed).error)

        settings.back()
        bond()
        settings.back()
        assertEquals(ReaderBonder.Error.Cancelled, (settings.state.get() as State.BondFailed).error)

        settings.back()
        reader.isPowerOn = false
        bond()
        assertEquals(ReaderBonder.Error.TransportError, (settings.state.get() as State.BondFailed).error)
    }

    @Test
    fun `a reader that keeps advertising is paired once it stops`() {
        bond()
        settings.confirmCode(true)
        reader.person(CardReader.Input.ConfirmCode)
        idle()
        assertEquals(State.AdvertisingStopNeeded::class, settings.state.get()::class)

        reader.person(CardReader.Input.StopAdvertising)
        idle()
        assertEquals(reader.address, (settings.state.get() as State.BondSuccess).info.address)
        assertEquals(reader.address, PairedReaderStorage(app).reader?.address)
    }

    private fun scan() {
        if (settings.state.get() !is State.StartPairingMode) {
            settings.start()
            settings.selectModel(reader.model)
        }
        settings.startScanning()
    }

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
