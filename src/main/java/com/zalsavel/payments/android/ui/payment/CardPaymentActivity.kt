/*
 * Runs one card payment as a screen. IntentBuilder packs the amount, reference and flags into
 * extras. onCreate signs the user in if that is allowed, then pay connects to the paired reader
 * and maps its callbacks to status text. Every outcome goes through the private finish(result),
 * which sets a RESULT_OK intent holding a CardPaymentResult under RESULT_PAYLOAD. The finished
 * flag lets only the first outcome through. Cancel goes through the reader link once one exists,
 * so the reader's own callback ends the screen.
 */
package com.zalsavel.payments.android.ui.payment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.talrafen.gozerotouch.R
import com.zalsavel.android.auth.Result
import com.zalsavel.payments.android.payment.Transaction
import com.zalsavel.payments.android.payment.TransactionReference
import com.zalsavel.payments.android.readers.core.PairedReaderStorage
import com.zalsavel.payments.android.readers.core.ReaderLink
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import java.io.IOException

/**
 * Takes a card payment on the paired card reader and returns a [CardPaymentResult] under
 * [RESULT_PAYLOAD].
 */
class CardPaymentActivity : AppCompatActivity() {

    /**
     * Builds the launch intent. Amount defaults to 0 and both flags to false, while reference has
     * no default: build throws IllegalStateException if it was never set.
     */
    class IntentBuilder(private val context: Context) {
        private var amount = 0L
        private var reference: TransactionReference? = null
        private var enableLogin = false
        private var enableTipping = false

        /** In minor units. */
        fun amount(amount: Long) = apply { this.amount = amount }
        fun reference(reference: TransactionReference) = apply { this.reference = reference }
        fun enableLogin(enableLogin: Boolean) = apply { this.enableLogin = enableLogin }
        fun enableTipping(enableTipping: Boolean) = apply { this.enableTipping = enableTipping }

        fun build(): Intent = Intent(context, CardPaymentActivity::class.java)
            .putExtra(EXTRA_AMOUNT, amount)
            .putExtra(EXTRA_REFERENCE, checkNotNull(reference) { "reference must not be null" })
            .putExtra(EXTRA_ENABLE_LOGIN, enableLogin)
            .putExtra(EXTRA_ENABLE_TIPPING, enableTipping)
    }

    private lateinit var status: TextView
    /**
     * Set once pay has connected. While it is null, cancel ends the screen at once.
     */
    private var link: ReaderLink? = null
    /**
     * Set by finish(result) so a late callback cannot deliver a second result. pay also checks it.
     */
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_payment)
        val amount = intent.getLongExtra(EXTRA_AMOUNT, 0)
        // The amount arrives in minor units and is shown divided by 100, so 1999 is formatted as
        // 19.99.
        findViewById<TextView>(R.id.card_payment_amount).text = getString(R.string.card_payment_amount, amount / 100.0)
        status = findViewById(R.id.card_payment_status)
        findViewById<Button>(R.id.card_payment_cancel).setOnClickListener { cancel() }
        // When restored from saved state, only the views are rebuilt; sign-in and pay are not
        // started again.
        if (savedInstanceState != null) return

        val user = ZalsaVelSDK.Instance.user
        when {
            user.isLoggedIn -> pay(amount)
            // A signed-out user is sent to login only if the caller enabled it; otherwise the
            // result is NotLoggedIn at once.
            intent.getBooleanExtra(EXTRA_ENABLE_LOGIN, false) -> {
                show(R.string.card_payment_signing_in)
                user.login(this) { result ->
                    runOnUiThread {
                        // Run on the UI thread because pay and finish touch views and the activity
                        // result. Any non-success login result counts as NotLoggedIn.
                        if (result is Result.Success) pay(amount) else finish(CardPaymentResult.Failed(CardPaymentResult.Failed.Reason.NotLoggedIn))
                    }
                }
            }
            else -> finish(CardPaymentResult.Failed(CardPaymentResult.Failed.Reason.NotLoggedIn))
        }
    }

    private fun pay(amount: Long) {
        // Login can complete after the user cancelled; a finished screen must not open a reader
        // connection.
        if (finished) return
        // With no stored paired reader, the screen ends with NoCardReader before any connection
        // attempt.
        val reader = PairedReaderStorage(this).reader
            ?: return finish(CardPaymentResult.Failed(CardPaymentResult.Failed.Reason.NoCardReader))
        show(R.string.card_payment_connecting)
        val link = try {
            // A null connector, a null link and an IOException from connect all end as
            // CardReaderUnavailable.
            ReaderLink.connector?.connect(reader.address)
        } catch (e: IOException) {
            null
        } ?: return finish(CardPaymentResult.Failed(CardPaymentResult.Failed.Reason.CardReaderUnavailable))
        // Kept so cancel stops the payment on the reader instead of closing the screen under it.
        this.link = link
        // Holds for intents made by IntentBuilder.build, which refuses a null reference.
        val reference = intent.getParcelableExtra<TransactionReference>(EXTRA_REFERENCE)!!
        // Progress states only change the status text. Approved combines the reader's amount and
        // gratuity with the caller's reference into Completed.
        link.pay(amount, intent.getBooleanExtra(EXTRA_ENABLE_TIPPING, false)) { payment ->
            when (payment) {
                ReaderLink.Payment.AskingTip -> show(R.string.card_payment_asking_tip)
                ReaderLink.Payment.PresentCard -> show(R.string.card_payment_present_card)
                ReaderLink.Payment.Processing -> show(R.string.card_payment_processing)
                is ReaderLink.Payment.Approved -> finish(
                    CardPaymentResult.Completed(Transaction.ResultPayload(payment.amount, payment.gratuityAmount, reference))
                )
                ReaderLink.Payment.Declined -> finish(CardPaymentResult.Failed(CardPaymentResult.Failed.Reason.Declined))
                // Cancellation on the reader ends as Canceled, the same result as cancelling
                // before a link exists.
                ReaderLink.Payment.Cancelled -> finish(CardPaymentResult.Canceled)
            }
        }
    }

    /** Cancel button and back: a payment on the reader is cancelled there first. */
    private fun cancel() {
        // A local copy lets Kotlin smart-cast the mutable field.
        val link = link
        // With a link, the screen stays open until the reader's callback delivers a terminal
        // state.
        if (link != null) link.cancelPayment() else finish(CardPaymentResult.Canceled)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = cancel()

    private fun show(@StringRes text: Int) = status.setText(text)

    /**
     * The code is always RESULT_OK. Success or failure lives only in the parcelled
     * CardPaymentResult, so callers must read RESULT_PAYLOAD.
     */
    private fun finish(result: CardPaymentResult) {
        if (finished) return
        finished = true
        setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_PAYLOAD, result))
        // This is the framework's no-argument finish(), not a recursive call to this overload.
        finish()
    }

    /**
     * Only RESULT_PAYLOAD is public, because callers read it from the returned intent. The extra
     * keys stay private to IntentBuilder and onCreate.
     */
    companion object {
        const val RESULT_PAYLOAD = "CardPaymentActivity::Result::Payload"
        private const val EXTRA_AMOUNT = "CardPaymentActivity::Amount"
        private const val EXTRA_REFERENCE = "CardPaymentActivity::Reference"
        private const val EXTRA_ENABLE_LOGIN = "CardPaymentActivity::EnableLogin"
        private const val EXTRA_ENABLE_TIPPING = "CardPaymentActivity::EnableTipping"
    }
}
