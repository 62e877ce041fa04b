/*
 * Sends one analytics event each time the barcode scanner moves into the BarcodeScanned state from
 * any other state, tagged with this reporter's scanner id and a fixed SDK version string.
 */
package com.zalsavel.payments.android.peripherals.barcode

import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.analytics.Gdp
import org.json.JSONObject

internal class BarcodeScannerAnalyticsReporterImpl(
    private val id: String,
    private val analytics: Analytics
) : BarcodeScannerAnalyticsReporter {

    override fun report(old: BarcodeScanner.State, state: BarcodeScanner.State) {
        // Fires only on the edge into BarcodeScanned, so a BarcodeScanned to BarcodeScanned update
        // sends nothing.
        if (old !is BarcodeScanner.State.BarcodeScanned &&
            state is BarcodeScanner.State.BarcodeScanned
        ) {

            analytics.dispatch(
                Gdp.Event(
                    "Peripherals",
                    "BarcodeScanner",
                    "Background",
                    "Scanned",
                    JSONObject().apply {
                        put("scannerId", id)
                        put("sdkVersion", "1.25.0")
                    })
            )
        }
    }

}
