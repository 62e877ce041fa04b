/*
 * Stand-in: a card reader, the device at the other end of the SDK's ReaderLink. It does the reader's side of
 * bonding (shows the code made from both nonces, waits for the person to confirm it, stops advertising when its
 * button is pressed) and of a payment (asks for the tip and the card, then the customer's approval or decline).
 * The person's input comes from the host (a test, the start example) through person(...), in order.
 */
package device

import android.os.Handler
import android.os.Looper
import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderLink
import com.zalsavel.payments.android.readers.core.ReaderLink.Payment
import com.zalsavel.payments.android.readers.core.ReaderModel
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom

class CardReader(
    val address: String,
    val name: String,
    val model: ReaderModel,
    val color: ReaderColor = ReaderColor.Black,
) : ReaderLink {

    sealed class Input {
        object ConfirmCode : Input()
        object RejectCode : Input()
        object StopAdvertising : Input()
        class Tip(val amount: Long) : Input()
        object PresentCard : Input()
        object Approve : Input()
        object Decline : Input()
        object Cancel : Input()
    }

    var isPowerOn = true

    /** The code on the reader's screen while bonding. */
    var displayedCode: String? = null
        private set

    var isAdvertising = true
        private set

    /** Its manufacturer data: power state (1 = on), then colour (1 black, 2 white, 3 ocean). */
    val advertData: ByteArray
        get() = byteArrayOf(if (isPowerOn) 1 else 0, (ReaderColor.values().indexOf(color) + 1).toByte())

    private val handler = Handler(Looper.getMainLooper())
    private val inputs = ArrayDeque<Input>()
    private var onInput: ((Input) -> Boolean)? = null
    private var onUpdate: ((Payment) -> Unit)? = null
    private var step: Payment? = null
    private var amount = 0L
    private var tip = 0L

    /** The person's input on the reader, used in order as the reader asks for it. */
    fun person(vararg input: Input) {
        inputs.addAll(input)
        advance()
    }

    override fun startPairing(phoneNonce: ByteArray): ByteArray {
        val readerNonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val digest = MessageDigest.getInstance("SHA-256").digest(phoneNonce + readerNonce)
        displayedCode = "%06d".format((ByteBuffer.wrap(digest).int and Int.MAX_VALUE) % 1_000_000)
        isAdvertising = true
        return readerNonce
    }

    override fun confirmOnReader(onAnswer: (Boolean) -> Unit) = waitFor { input ->
        val confirmed = when (input) {
            Input.ConfirmCode -> true
            Input.RejectCode -> false
            else -> null
        }
        confirmed?.let {
            onInput = null
            displayedCode = null
            handler.post { onAnswer(it) }
        } != null
    }

    override fun finishPairing(onAdvertisingStopped: () -> Unit): Boolean {
        val advertising = isAdvertising
        if (advertising) {
            waitFor { input ->
                (input == Input.StopAdvertising).also {
                    if (it) {
                        onInput = null
                        isAdvertising = false
                        handler.post(onAdvertisingStopped)
                    }
                }
            }
        }
        return advertising
    }

    override fun cancelPairing() {
        displayedCode = null
        if (onUpdate == null) onInput = null
    }

    override fun pay(amount: Long, tipping: Boolean, onUpdate: (Payment) -> Unit) {
        if (!isPowerOn) throw IOException("$name is off")
        this.onUpdate = onUpdate
        this.amount = amount
        tip = 0
        ask(if (tipping) Payment.AskingTip else Payment.PresentCard)
        waitFor(::onPaymentInput)
    }

    override fun cancelPayment() {
        if (onUpdate != null) end(Payment.Cancelled)
    }

    private fun onPaymentInput(input: Input): Boolean {
        when {
            input == Input.Cancel -> end(Payment.Cancelled)
            step == Payment.AskingTip && input is Input.Tip -> {
                tip = input.amount
                ask(Payment.PresentCard)
            }
            step == Payment.PresentCard && input == Input.PresentCard -> ask(Payment.Processing)
            step == Payment.Processing && input == Input.Approve -> end(Payment.Approved(amount + tip, tip))
            step == Payment.Processing && input == Input.Decline -> end(Payment.Declined)
            else -> return false
        }
        return true
    }

    private fun ask(step: Payment) {
        this.step = step
        val onUpdate = onUpdate ?: return
        handler.post { onUpdate(step) }
    }

    private fun end(result: Payment) {
        val onUpdate = onUpdate ?: return
        this.onUpdate = null
        onInput = null
        step = null
        handler.post { onUpdate(result) }
    }

    private fun waitFor(onInput: (Input) -> Boolean) {
        this.onInput = onInput
        advance()
    }

    private fun advance() {
        while (true) {
            val handle = onInput ?: return
            val input = inputs.firstOrNull() ?: return
            if (!handle(input)) return
            inputs.removeFirst()
        }
    }
}

/** The readers within the phone's reach, as the SDK's transport finds them by address. */
class ReadersInReach(private vararg val readers: CardReader) : ReaderLink.Connector {
    override fun connect(address: String): ReaderLink =
        readers.firstOrNull { it.address == address && it.isPowerOn } ?: throw IOException("No reader in reach at $address")
}
