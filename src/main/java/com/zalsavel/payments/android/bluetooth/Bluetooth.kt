/*
 * Publishes the Bluetooth adapter's on/off state as an observable State. It is seeded from the
 * adapter at construction and then updated from ACTION_STATE_CHANGED broadcasts, received through
 * the application context.
 */
package com.zalsavel.payments.android.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.zalsavel.android.commons.state.MutableState

/** Follows the Bluetooth adapter's state through its broadcasts; a device without an adapter stays Disabled. */
class Bluetooth(context: Context) {

    sealed class State {
        object Disabled : State()
        object TurningOn : State()
        object Enabled : State()
        object TurningOff : State()
    }

    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    /**
     * With no adapter the start state is read as STATE_OFF, and so becomes Disabled.
     */
    private val mutableState = MutableState.create(toState(adapter?.state ?: BluetoothAdapter.STATE_OFF))

    val state: com.zalsavel.android.commons.state.State<State> = mutableState

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without EXTRA_STATE counts as off.
            mutableState.set(toState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)))
        }
    }

    init {
        context.applicationContext.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    /**
     * STATE_OFF and any unlisted value map to Disabled.
     */
    private fun toState(adapterState: Int): State = when (adapterState) {
        BluetoothAdapter.STATE_ON -> State.Enabled
        BluetoothAdapter.STATE_TURNING_ON -> State.TurningOn
        BluetoothAdapter.STATE_TURNING_OFF -> State.TurningOff
        else -> State.Disabled
    }
}
