/*
 * Runs QrcTransaction through VenmoQrcSDK.transactionManager with checkout enabled before each
 * test. start() always charges in USD under the reference "order-1". failure() waits through
 * QrcRig.awaitState for Failed and returns its reason. The tests cover the path from the QR
 * payload to Completed, cancellation by buyer and by merchant, amount limits, and backend
 * refusals, each turned into its own failure reason.
 */
package com.zalsavel.android.qrc.transaction

import com.zalsavel.android.qrc.model.QrcCheckout
import com.zalsavel.android.qrc.transaction.QrcTransaction.State
import com.zalsavel.android.qrc.util.QrcRig
import com.zalsavel.android.qrc.venmo.VenmoQrcSDK
import java.util.Currency
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class VenmoQrcPaymentTest {
    private val usd = Currency.getInstance("USD")

    @Before
    fun setUp() {
        QrcRig.init()
        QrcRig.setCheckout(true)
    }

    private fun start(amount: Long, product: String = "Coffee") =
        VenmoQrcSDK.transactionManager.start(QrcCheckout(amount, product), usd, "order-1")

    private fun failure(transaction: QrcTransaction) = QrcRig.awaitState<State.Failed>(transaction).reason

    @Test
    fun `J15 a payment goes from the QR code to Completed with the payment`() {
        val transaction = start(2500)
        // The payload from AwaitingScan is what the buyer side scans and then pays. The test waits
        // for Scanned between the two, so paying never races the scan.
        val payload = QrcRig.awaitState<State.AwaitingScan>(transaction).qrcPayload
        StandIns.qrc.scan(payload)
        QrcRig.awaitState<State.Scanned>(transaction)
        val paid = StandIns.qrc.pay(payload)

        val payment = QrcRig.awaitState<State.Completed>(transaction).payment
        assertEquals(paid.getString("uuid"), payment.uuid)
        assertEquals(2500L, payment.amount)
        assertEquals("USD", payment.currency)
        assertEquals("order-1", payment.references?.references?.get("sdkPaymentReference"))
        // 40.7 is the latitude QrcRig.locate sets as the last known location, so this checks that
        // the payment carries the device location.
        assertEquals(40.7, payment.details?.coordinates?.latitude)
        // Both sides are JSONObject strings, so this holds only if toJSON writes back every field
        // the backend sent.
        assertEquals(paid.toString(), JSONObject(payment.toJSON()).toString())
    }

    @Test
    fun `J15 the buyer cancelling fails the payment`() {
        val transaction = start(2500)
        StandIns.qrc.cancel(QrcRig.awaitState<State.AwaitingScan>(transaction).qrcPayload)
        assertSame(QrcTransactionFailureReason.CancelledByBuyer, failure(transaction))
    }

    @Test
    fun `amounts outside the user's limits fail before any request`() {
        // 100001 is one above the user's maximum, and the reason carries that limit, 100000. 0 is
        // below the minimum, and the reason carries 1.
        assertEquals(100000L, (failure(start(100001)) as QrcTransactionFailureReason.AboveMaximum).amount)
        assertEquals(1L, (failure(start(0)) as QrcTransactionFailureReason.BelowMinimum).amount)
    }

    @Test
    fun `backend refusals become their reasons`() {
        // A product made only of a blank is refused with ProductWithoutDescription. Turning
        // checkout off then makes start fail with ActivationNotCompleted, and checkout is turned
        // back on before the location case.
        assertSame(QrcTransactionFailureReason.ProductWithoutDescription, failure(start(2500, product = " ")))
        QrcRig.setCheckout(false)
        assertSame(QrcTransactionFailureReason.ActivationNotCompleted, failure(start(2500)))
        QrcRig.setCheckout(true)
        QrcRig.locate(false)
        try {
            assertSame(QrcTransactionFailureReason.LocationFetchFailed, failure(start(2500)))
        } finally {
            QrcRig.locate(true)
        }
    }

    @Test
    fun `the merchant cancelling fails the payment`() {
        val transaction = start(2500)
        QrcRig.awaitState<State.AwaitingScan>(transaction)
        // Cancel is sent only once the transaction is in AwaitingScan, so the merchant cancels a
        // transaction the backend already knows.
        transaction.action(QrcTransaction.Action.Cancel)
        assertSame(QrcTransactionFailureReason.CancelledByMerchant, failure(transaction))
    }
}
