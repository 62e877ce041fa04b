package device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.location.LocationManager
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIns
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The host's part under Robolectric for the card reader: the person's phone ready for pairing (signed in, location
 * allowed and on, Bluetooth on) and the radio between the phone and the stand-in readers.
 */
object Host {
    private val adapter: BluetoothAdapter
        get() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter

    fun ready() {
        val app = RuntimeEnvironment.getApplication()
        StandIns.signedIn(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(adapter).setEnabled(true)
    }

    /** The reader's advertisement reaches the phone's scans that look for it, running or started later. */
    fun advertise(reader: CardReader) {
        val service = reader.model.service
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val name = reader.name.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((name.size + 1).toByte(), 0x09) + name +
            byteArrayOf((reader.advertData.size + 3).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + reader.advertData
        val result = ScanResult(
            adapter.getRemoteDevice(reader.address), ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos()
        )
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.activeScans.filter { scan -> scan.scanFilters().let { it.isEmpty() || it.any { f -> f.matches(result) } } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Whether the phone's Bluetooth bond with the reader goes through. */
    fun bondable(reader: CardReader, bondable: Boolean) {
        shadowOf(adapter.getRemoteDevice(reader.address)).setCreatedBond(bondable)
    }
}
