/*
 * Runs one Venmo QR code payment on screen. The activity either reuses the transaction its view
 * model kept across recreation or starts one through the Venmo-namespaced manager from the intent
 * extras. It then observes the public state: it shows the payload while a scan is awaited,
 * finishes with RESULT_OK on completion, and swaps in the failed fragment on failure. The observer
 * is added in onCreate and removed in onDestroy, and clearing the view model cancels a transaction
 * that has not yet finished.
 */
package com.zalsavel.android.qrc.venmo.ui.payment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.zalsavel.android.commons.state.stateObserver
import com.zalsavel.android.qrc.model.QrcCheckout
import com.zalsavel.android.qrc.model.QrcPaymentType
import com.zalsavel.android.qrc.sdk.api.R
import com.zalsavel.android.qrc.transaction.QrcTransaction
import com.zalsavel.android.qrc.transaction.QrcTransactionManager
import com.zalsavel.android.qrc.ui.payment.QrcPaymentFailedFragment
import com.zalsavel.android.qrc.ui.payment.QrcPaymentState
import com.zalsavel.android.sdk.core.context.KeyTag
import com.zalsavel.android.sdk.core.context.ZettleGlobalContext
import java.util.Currency

/**
 * Takes one Venmo QR code payment: shows the code to scan, closes with RESULT_OK once paid, or
 * shows why the payment failed.
 */
class VenmoQrcPaymentActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_AMOUNT = "VenmoQrcPaymentActivity:amount"
        private const val EXTRA_CURRENCY = "VenmoQrcPaymentActivity:currency"
        private const val EXTRA_PRODUCT_NAME = "VenmoQrcPaymentActivity:productName"

        /**
         * The currency travels as its code string and is restored with Currency.getInstance, which
         * throws if the extra is missing or is not a valid code.
         */
        fun newIntent(context: Context, amount: Long, currency: Currency, productName: String): Intent =
            Intent(context, VenmoQrcPaymentActivity::class.java)
                .putExtra(EXTRA_AMOUNT, amount)
                .putExtra(EXTRA_CURRENCY, currency.currencyCode)
                .putExtra(EXTRA_PRODUCT_NAME, productName)
    }

    private val viewModel: TransactionViewModel by viewModels()
    private lateinit var statusText: TextView
    private lateinit var transaction: QrcTransaction
    private val observer = stateObserver<QrcTransaction.State> { onTransactionState(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        statusText = TextView(this).apply { gravity = Gravity.CENTER }
        setContentView(statusText)
        // A missing amount extra becomes 0, and a missing product name becomes an empty string.
        // The lookup throws IllegalStateException if no manager is registered under the Venmo key.
        transaction = viewModel.transaction ?: ZettleGlobalContext
            .get<QrcTransactionManager>(KeyTag(QrcTransactionManager::class.java, QrcPaymentType.Venmo.toString()))
            .start(
                QrcCheckout(intent.getLongExtra(EXTRA_AMOUNT, 0), intent.getStringExtra(EXTRA_PRODUCT_NAME).orEmpty()),
                Currency.getInstance(intent.getStringExtra(EXTRA_CURRENCY))
            )
            .also { viewModel.transaction = it }
        transaction.state.addObserver(observer)
    }

    override fun onDestroy() {
        transaction.state.removeObserver(observer)
        super.onDestroy()
    }

    private fun onTransactionState(state: QrcTransaction.State) {
        when (state) {
            is QrcTransaction.State.AwaitingScan -> statusText.text = getString(R.string.qrc_payment_awaiting_scan, state.qrcPayload)
            is QrcTransaction.State.Completed -> {
                setResult(RESULT_OK)
                finish()
            }
            is QrcTransaction.State.Failed -> {
                // replace only swaps fragments, so the status text set as the content view would
                // otherwise stay visible under the failed fragment.
                statusText.visibility = View.GONE
                val fragment = QrcPaymentFailedFragment()
                supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commitNowAllowingStateLoss()
                fragment.setState(QrcPaymentState.Failed(state.reason))
            }
            else -> statusText.setText(R.string.qrc_payment_in_progress)
        }
    }

    /**
     * Keeps the transaction across recreation; leaving the screen cancels a payment still running.
     */
    internal class TransactionViewModel : ViewModel() {
        var transaction: QrcTransaction? = null

        /**
         * Cancels unless the transaction is Completed or Failed. With no transaction, the state is
         * null, the check passes and the safe call does nothing.
         */
        override fun onCleared() {
            val state = transaction?.state?.get()
            if (state !is QrcTransaction.State.Completed && state !is QrcTransaction.State.Failed) {
                transaction?.action(QrcTransaction.Action.Cancel)
            }
        }
    }
}
