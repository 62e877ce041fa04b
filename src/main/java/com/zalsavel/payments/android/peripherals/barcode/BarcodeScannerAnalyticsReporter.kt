/*
 * Receives each barcode scanner state change as the old and new state.
 */
package com.zalsavel.payments.android.peripherals.barcode

/**
 * Reported once per transition of the scanner's state.
 */
internal interface BarcodeScannerAnalyticsReporter {
    fun report(old: BarcodeScanner.State, state: BarcodeScanner.State)
}
