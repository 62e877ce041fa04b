package com.zalsavel.payments.android.peripherals.barcode

import android.view.KeyEvent
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.payments.android.analytics.Analytics
import java.util.UUID

/**
 * A barcode scanner that types like a keyboard: the characters of a barcode, then Enter.
 */
internal class BarcodeScanner(reporter: BarcodeScannerAnalyticsReporter) {

    sealed class State {
        object Ready : State()
        class BarcodeScanned(val barcode: String) : State()
    }

    private val mutableState = MutableState<State>(State.Ready) { old, new -> reporter.report(old, new) }
    val state: com.zalsavel.android.commons.state.State<State> = mutableState

    private val typed = StringBuilder()

    /** Takes the scanner's key events; true when the event was part of a barcode. */
    fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (typed.isEmpty()) return false
            mutableState.set(State.BarcodeScanned(typed.toString()))
            typed.clear()
            return true
        }
        val char = event.unicodeChar.takeIf { it != 0 } ?: return false
        if (typed.isEmpty() && mutableState.get() is State.BarcodeScanned) mutableState.set(State.Ready)
        typed.append(char.toChar())
        return true
    }

    companion object {
        fun create(analytics: Analytics): BarcodeScanner =
            BarcodeScanner(BarcodeScannerAnalyticsReporterImpl(UUID.randomUUID().toString(), analytics))
    }
}
