package com.zalsavel.payments.android.readers.core

/**
 * The SDK's link to one card reader, reached by its Bluetooth address (a BLE connection in the field).
 * Callbacks arrive on the main thread.
 */
interface ReaderLink {

    /** Opens the reader's side of bonding with the phone's nonce and returns the reader's nonce. */
    fun startPairing(phoneNonce: ByteArray): ByteArray

    /** The code was confirmed on the phone; [onAnswer] tells whether the person confirmed it on the reader too. */
    fun confirmOnReader(onAnswer: (Boolean) -> Unit)

    /** Ends bonding. True when the reader still advertises; [onAdvertisingStopped] then runs once it stops. */
    fun finishPairing(onAdvertisingStopped: () -> Unit): Boolean

    fun cancelPairing()

    /** Asks the reader to take [amount] (minor units) from the customer, with a tip when [tipping]. */
    fun pay(amount: Long, tipping: Boolean, onUpdate: (Payment) -> Unit)

    fun cancelPayment()

    /** What the reader asks the customer now, then how the payment ended. */
    sealed class Payment {
        object AskingTip : Payment()
        object PresentCard : Payment()
        object Processing : Payment()

        /** [amount] is what the card was charged: the amount asked for plus the tip. */
        class Approved(val amount: Long, val gratuityAmount: Long) : Payment()
        object Declined : Payment()
        object Cancelled : Payment()
    }

    fun interface Connector {
        /** Throws [java.io.IOException] when the reader can't be reached. */
        fun connect(address: String): ReaderLink
    }

    companion object {
        /** The transport to the readers; without one no reader can be reached. */
        @Volatile
        var connector: Connector? = null
    }
}
