/*
 * Runs one BLE scan at a time. start ends any current scan, builds one service UUID filter per
 * entry in the settings and scans in low-latency mode. stop ends the scan with the stored
 * callback; that field is the only state, and it ties each stop to the scan that start began.
 */
package com.zalsavel.payments.android.bluetooth

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.bluetooth.le.ScanResult as LeScanResult

/**
 * Scans for advertisements of the services that [ScannerSettings] names; results come on the main thread.
 */
internal class BluetoothScanner(private val context: Context) {

    private var callback: ScanCallback? = null

    @Suppress("MissingPermission")
    fun start(settings: ScannerSettings, onResult: (ScanResult) -> Unit) {
        stop()
        // When Bluetooth is missing or off, the LE scanner is null and start returns silently, so
        // onResult is never called.
        val scanner = context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner ?: return
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: LeScanResult) {
                val record = result.scanRecord
                // Only the first manufacturer data entry is kept; an empty set gives null.
                val manufacturerData = record?.manufacturerSpecificData?.takeIf { it.size() > 0 }?.valueAt(0)
                onResult(ScanResult(result.device.address, record?.deviceName, result.rssi, manufacturerData))
            }
        }
        this.callback = callback
        // With no services the filter list is empty, and Android then reports every advertisement.
        val filters = settings.services.map { ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build() }
        scanner.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
    }

    @Suppress("MissingPermission")
    fun stop() {
        val callback = callback ?: return
        this.callback = null
        context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner?.stopScan(callback)
    }
}
