/*
 * Tells the pairing wizard how to scan for one reader model: the scan settings to use, which
 * results are that model, and whether the reader is powered on.
 */
package com.zalsavel.payments.android.readers.pairing

import com.zalsavel.payments.android.bluetooth.ScanResult
import com.zalsavel.payments.android.bluetooth.ScannerSettings
import com.zalsavel.payments.android.readers.core.ReaderModel

interface ReaderScannerConfiguration {
    val readerModel: ReaderModel
    val scannerSettings: ScannerSettings

    fun isPowerOn(scanResult: ScanResult): Boolean

    fun isDesiredModel(scanResult: ScanResult): Boolean
}
