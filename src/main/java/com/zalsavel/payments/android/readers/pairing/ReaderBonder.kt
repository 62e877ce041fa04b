/*
 * Drives one bonding attempt from the Bluetooth bond to the reader's code confirmation, reporting
 * each step through the wizard's state callback. bond stores the model, device and callback;
 * pairReader then opens a ReaderLink, exchanges nonces and shows the code, and confirmCode
 * finishes the attempt. Every ending goes through succeed or fail. Both clear the link and the
 * callback, so a late callback or a second ending does nothing.
 */
package com.zalsavel.payments.android.readers.pairing

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.zalsavel.payments.android.readers.core.ReaderInfo
import com.zalsavel.payments.android.readers.core.ReaderLink
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.pairing.ReaderSettings.State
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Bonds the phone with a reader: the Bluetooth bond, then the reader's own pairing, where both sides show a code
 * made from both nonces and the person confirms it on the phone and then on the reader. Runs on the main thread.
 */
class ReaderBonder internal constructor(private val context: Context) {

    enum class Error {
        Cancelled,
        Failed,
        TransportError,
        InvalidHardware,
        CodeRejected,
        ConfirmCodeTimeout,
        InvalidPublicKey,
        InvalidNonce,
        NoEncryption,
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * It is posted once the code is shown and removed only when the reader answers, so one
     * 60-second window covers the confirmation on both the phone and the reader.
     */
    private val timeout = Runnable { fail(Error.ConfirmCodeTimeout) }
    private var model: ReaderModel? = null
    private var device: Device? = null
    private var onState: ((State) -> Unit)? = null
    private var link: ReaderLink? = null
    private var receiver: BroadcastReceiver? = null

    @Suppress("MissingPermission")
    internal fun bond(model: ReaderModel, device: Device, onState: (State) -> Unit) {
        this.model = model
        this.device = device
        this.onState = onState
        onState(State.Bonding(model))
        // Without a Bluetooth adapter the attempt fails at once, after Bonding has already been
        // reported.
        val bluetoothDevice = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?.getRemoteDevice(device.address) ?: return fail(Error.Failed)
        // The bond may already be complete when createBond returns, so the bond state is read
        // again before waiting for the broadcast.
        when {
            bluetoothDevice.bondState == BluetoothDevice.BOND_BONDED -> pairReader()
            !bluetoothDevice.createBond() -> fail(Error.Failed)
            bluetoothDevice.bondState == BluetoothDevice.BOND_BONDED -> pairReader()
            else -> awaitBond(device.address)
        }
    }

    private fun awaitBond(address: String) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Broadcasts for other devices are ignored, and so is BOND_BONDING, which matches
                // neither branch.
                if (device?.address != address) return
                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                    BluetoothDevice.BOND_BONDED -> pairReader()
                    BluetoothDevice.BOND_NONE -> fail(Error.Failed)
                }
            }
        }
        this.receiver = receiver
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    private fun pairReader() {
        // The receiver is removed first, so a later bonded broadcast cannot start a second
        // pairing.
        unregister()
        val model = model ?: return
        val address = device?.address ?: return
        try {
            // A missing connector is turned into the same transport error as a failed connect.
            val link = ReaderLink.connector?.connect(address) ?: throw IOException("No transport to $address")
            this.link = link
            val phoneNonce = ByteArray(NONCE_SIZE).also { SecureRandom().nextBytes(it) }
            val readerNonce = link.startPairing(phoneNonce)
            // Only a reader nonce of exactly NONCE_SIZE bytes is used to make the code.
            if (readerNonce.size != NONCE_SIZE) return fail(Error.InvalidNonce)
            onState?.invoke(State.ConfirmCode(model, codeOf(phoneNonce, readerNonce)))
            handler.postDelayed(timeout, CONFIRM_TIMEOUT_MILLIS)
        } catch (e: IOException) {
            fail(Error.TransportError)
        }
    }

    /** The person's answer on the phone: does the code match the one on the reader? */
    internal fun confirmCode(accepted: Boolean) {
        val link = link ?: return
        val model = model ?: return
        if (!accepted) return fail(Error.CodeRejected)
        onState?.invoke(State.ConfirmCodeOnReader(model))
        link.confirmOnReader { confirmed ->
            if (this.link !== link) return@confirmOnReader
            handler.removeCallbacks(timeout)
            if (!confirmed) return@confirmOnReader fail(Error.CodeRejected)
            onState?.invoke(State.FinalizingBonding(model))
            // While the reader still advertises, success waits until its advertising stops, and
            // only if this same link is still current.
            if (link.finishPairing { if (this.link === link) succeed() }) {
                onState?.invoke(State.AdvertisingStopNeeded(model))
            } else {
                succeed()
            }
        }
    }

    internal fun cancel() {
        // Only an attempt still in progress is cancelled; once an attempt has ended, this does
        // nothing.
        if (onState != null) fail(Error.Cancelled)
    }

    private fun succeed() {
        val model = model ?: return
        val device = device ?: return
        val onState = onState ?: return
        // The attempt ends before the callback runs, so nothing the callback triggers sees it as
        // still in progress.
        end()
        onState(State.BondSuccess(ReaderInfo(model, device.address, device.name)))
    }

    private fun fail(error: Error) {
        val model = model ?: return
        val onState = onState ?: return
        // The reader is told to drop its side of pairing before the link is forgotten.
        link?.cancelPairing()
        end()
        onState(State.BondFailed(error, model))
    }

    private fun end() {
        handler.removeCallbacks(timeout)
        unregister()
        link = null
        onState = null
    }

    private fun unregister() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    internal companion object {
        const val NONCE_SIZE = 16
        const val CONFIRM_TIMEOUT_MILLIS = 60_000L

        /** The six digits both sides show, made from both nonces. */
        fun codeOf(phoneNonce: ByteArray, readerNonce: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(phoneNonce + readerNonce)
            // The first four digest bytes, read big-endian with the sign bit cleared, are reduced
            // below one million; for example, bytes 00 00 30 39 give 12345 and the code 012345.
            return "%06d".format((ByteBuffer.wrap(digest).int and Int.MAX_VALUE) % 1_000_000)
        }
    }
}
