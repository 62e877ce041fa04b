/*
 * Feeds key events from a BarcodeScannerDevice into BarcodeScanner.onKeyEvent. It checks that each
 * scan leaves the state in BarcodeScanned with that code. It also checks that Analytics, built
 * with a zero interval, delivers exactly one Scanned event per scan. The event count taken before
 * scanning is a baseline, so earlier events are ignored.
 */
package com.zalsavel.payments.android.peripherals.barcode

import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.auth.userConfigState
import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.analytics.Gdp
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.create
import device.BarcodeScannerDevice
import device.Host
import standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BarcodeScannerTest {

    @Test
    fun `each scan puts the scanner in BarcodeScanned and is reported once`() {
        Host.ready()
        val app = RuntimeEnvironment.getApplication()
        val analytics = Analytics.Builder(app)
            .adapter(Gdp.Adapter.create(ZettleAuth.instance.userConfigState, AppInfo.create(app, "device-1")))
            .interval(0, TimeUnit.SECONDS)
            .build()
        val scanner = BarcodeScanner.create(analytics)
        val device = BarcodeScannerDevice(scanner::onKeyEvent)
        // Baseline count; only events after this index are examined below.
        val first = StandIns.analytics.events.size

        device.scan("4006381333931")
        assertEquals("4006381333931", (scanner.state.get() as BarcodeScanner.State.BarcodeScanned).barcode)
        device.scan("73513537")
        assertEquals("73513537", (scanner.state.get() as BarcodeScanner.State.BarcodeScanned).barcode)

        // Waits for at least two new events, then sleeps 200 ms so a duplicate would also have
        // arrived before the exact comparison.
        StandIns.awaitMain { StandIns.analytics.events.size - first >= 2 }
        Thread.sleep(200)
        val scanned = StandIns.analytics.events.drop(first).filter { it.getString("component") == "BarcodeScanner" }
        assertEquals(listOf("Scanned", "Scanned"), scanned.map { it.getString("action") })
    }
}
