/*
 * Stand-in: a barcode scanner that types like a keyboard: each scanned barcode arrives as key presses of its
 * characters, then Enter, at whatever takes the key events (an activity's dispatchKeyEvent, the SDK's scanner).
 */
package device

import android.view.KeyCharacterMap
import android.view.KeyEvent

class BarcodeScannerDevice(private val keyEvents: (KeyEvent) -> Boolean) {

    fun scan(barcode: String) {
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(barcode.toCharArray()).forEach { keyEvents(it) }
        keyEvents(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        keyEvents(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }
}
