/*
 * Sets up Bluetooth Low Energy reader discovery limited to one service UUID, then judges each scan
 * result. A result counts as powered on from its manufacturer data, and every result counts as the
 * wanted model.
 */
package com.zalsavel.payments.android.readers.pairing

import com.zalsavel.payments.android.bluetooth.ScanResult
import com.zalsavel.payments.android.bluetooth.ScannerSettings
import com.zalsavel.payments.android.bluetooth.ScannerType
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.vendors.datecs.AdvertData
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderPowerState
import java.util.UUID

class BleReaderScannerConfiguration(
    override val readerModel: ReaderModel,
    service: UUID,
) : ReaderScannerConfiguration {

    override val scannerSettings = ScannerSettings.Builder(ScannerType.LowEnergy)
        .service(service)
        .build()

    override fun isPowerOn(scanResult: ScanResult): Boolean {
        // Only a decoded PowerOn state returns true, and any other power state returns false.
        return AdvertData.wrap(scanResult.manufacturerData).powerState == ReaderPowerState.PowerOn
    }

    override fun isDesiredModel(scanResult: ScanResult): Boolean {
        // Every reader found through the service UUID filter is accepted.
        return true
    }
}
