/*
 * Checks refunds and lookups by reference through a QrcService created for QrcPaymentType.Venmo on
 * QrcRig's shared client. Each helper starts an asynchronous call whose success and failure
 * callbacks both write one variable. It then waits until that variable is set and returns either a
 * QrcPayment or a failure reason, which the test type-checks.
 */
package com.zalsavel.android.qrc.refund

import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.qrc.model.QrcPayment
import com.zalsavel.android.qrc.model.QrcPaymentType
import com.zalsavel.android.qrc.network.QrcService
import com.zalsavel.android.qrc.network.create
import com.zalsavel.android.qrc.util.QrcRig
import com.zalsavel.android.qrc.util.UUIDFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VenmoQrcRefundTest {
    /**
     * Lazy, so the service is built on first use, after the test has run QrcRig.init.
     */
    private val service by lazy {
        QrcService.create(QrcPaymentType.Venmo, UUIDFactory.createUUID1(), QrcRig.client, Log("RefundTest"))
    }

    /** The payment or the failure reason a refund ends with. */
    private fun refund(paymentUuid: String, amount: Long): Any {
        // Stays null until either callback fires; the await condition reads it until it is set,
        // and the !! below relies on that.
        var outcome: Any? = null
        service.refundPaymentByReference(paymentUuid, amount, RefundPaymentCallback({ outcome = it }, { outcome = it }))
        QrcRig.await { outcome != null }
        return outcome!!
    }

    private fun retrieve(reference: String): Any {
        var outcome: Any? = null
        // Same pattern as refund: the first callback receives the payment, the second the
        // RetrieveFailureReason.
        service.retrievePaymentByReference(reference, RetrievePaymentCallback({ outcome = it }, { outcome = it }))
        QrcRig.await { outcome != null }
        return outcome!!
    }

    @Test
    fun `J16 refunds in parts up to the amount paid, and retrieves the payment by reference`() {
        QrcRig.init()
        // A unique reference per run, so the lookup below cannot match a payment made by an
        // earlier test.
        val reference = "order-${UUIDFactory.createUUID1()}"
        val payment = QrcRig.pay(2500, reference)

        assertEquals(payment.uuid, (retrieve(reference) as QrcPayment).uuid)
        assertTrue(retrieve("no-such-order") is RetrieveFailureReason.NotFound)

        // Worked numbers: 2500 paid and 1000 refunded leaves 1500. A request for 1600 is refused
        // as AmountTooHigh, exactly 1500 succeeds, and after that nothing remains, so even 1 gives
        // AlreadyRefunded.
        assertEquals(1000L, (refund(payment.uuid, 1000) as QrcPayment).amount)
        assertTrue(refund(payment.uuid, 1600) is RefundFailureReason.AmountTooHigh)
        assertEquals(1500L, (refund(payment.uuid, 1500) as QrcPayment).amount)
        assertTrue(refund(payment.uuid, 1) is RefundFailureReason.AlreadyRefunded)
        assertTrue(refund("no-such-payment", 1) is RefundFailureReason.NotFound)
    }
}
