/*
 * Robolectric tests of the JS charge call end to end. setUp signs StandIns.user in, stores a
 * paired DatecsV2 reader and points ReaderLink.connector at a ReadersInReach holding it. charge
 * calls the bridge and opens the CardPaymentActivity it started. It then lets the test act on the
 * screen and the CardReader, waits until the screen is finishing and returns its result to the
 * host. Tests check the resolved value or the rejection code.
 */
package com.talrafen.gozerotouch

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.facebook.react.bridge.PromiseImpl
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.payments.android.readers.core.PairedReaderStorage
import com.zalsavel.payments.android.readers.core.ReaderInfo
import com.zalsavel.payments.android.readers.core.ReaderLink
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import com.zalsavel.payments.android.ui.payment.CardPaymentActivity
import device.CardReader
import device.CardReader.Input
import device.ReadersInReach
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class ChargeTest {
    private val reader = CardReader("00:11:22:AA:BB:CC", "Reader 1", ReaderModel.DatecsV2)
    private lateinit var host: JsHost

    @Before
    fun setUp() {
        StandIns.start()
        runCatching { ZettleAuth.instance }.getOrNull()?.logout()
        host = JsHost()
        host.call("initializeZettleWithAccessToken", "access", StandIns.signIn.refreshTokenFor(StandIns.user), 3600)
        StandIns.awaitMain { ZalsaVelSDK.Instance.user.isLoggedIn }
        // Stored so pay finds a paired reader. One test clears it later to reach NoCardReader.
        PairedReaderStorage(host.app).reader = ReaderInfo(reader.model, reader.address, reader.name)
        ReaderLink.connector = ReadersInReach(reader)
    }

    /**
     * The promise is returned after the result was handed back, so its value or code is already
     * settled.
     */
    private fun charge(screenDoes: (ActivityController<CardPaymentActivity>) -> Unit): PromiseImpl {
        val promise = host.call("charge", 19.99, true, "order-1")
        val screen = host.openCardPayment()
        screenDoes(screen)
        // isFinishing turns true once finish(result) has run, so a result is set before it is
        // returned.
        StandIns.awaitMain { screen.get().isFinishing }
        host.returnResult(screen)
        return promise
    }

    @Test
    fun approvedPaymentResolvesAmountIdAndTip() {
        val promise = charge { screen ->
            reader.person(Input.Tip(200))
            StandIns.awaitMain { true }
            // After the tip, the status must ask for the card.
            assertEquals("Present card on the reader", screen.get().findViewById<TextView>(R.id.card_payment_status).text)
            reader.person(Input.PresentCard, Input.Approve)
        }

        // Tip(200) is 200 minor units, so the tip is 2.0 and the amount is 19.99 + 2.00 = 21.99.
        assertEquals(mapOf("amount" to 21.99, "id" to "order-1", "tip" to 2.0), promise.value)
    }

    @Test
    fun declinedCancelledOrReaderlessPaymentsReject() {
        // Four charges run one after another on one host: declined on the reader, cancelled with
        // the screen's button, charged with no paired reader, and answered with no result data.
        val declined = charge { reader.person(Input.Tip(0), Input.PresentCard, Input.Decline) }
        val cancelled = charge { it.get().findViewById<Button>(R.id.card_payment_cancel).performClick() }
        PairedReaderStorage(host.app).reader = null
        val noReader = charge { }
        val noData = host.call("charge", 19.99, true, "order-1")
        // Delivers RESULT_OK with a null data intent to the pending request, so there is no
        // RESULT_PAYLOAD at all.
        shadowOf(host.main.get()).receiveResult(shadowOf(host.main.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)

        // Decline and a missing reader share PAYMENT_FAILED, while cancelling has its own code.
        assertEquals(
            listOf("PAYMENT_FAILED", "CARD_PAYMENT_CANCELLED", "PAYMENT_FAILED", "ERROR_OCCURRED"),
            listOf(declined, cancelled, noReader, noData).map { it.code }
        )
    }

    @Test
    fun signsInFirstWhenSignedOut() {
        // Signed out after setUp, so the screen must take its login branch; StandIns.browse drives
        // that sign-in.
        ZettleAuth.instance.logout()
        val promise = charge { screen ->
            StandIns.browse(screen.get())
            StandIns.awaitMain { ZettleAuth.instance.isLoggedIn() }
            reader.person(Input.Tip(0), Input.PresentCard, Input.Approve)
        }

        // Tip(0) leaves the amount at 19.99 with a tip of 0.0.
        assertEquals(mapOf("amount" to 19.99, "id" to "order-1", "tip" to 0.0), promise.value)
    }

    @Test
    fun chargeWithoutCurrentActivityFails() {
        // With the main activity destroyed, the charge has no current activity to start the
        // payment screen from.
        host.main.pause().stop().destroy()

        assertEquals("PAYMENT_FAILED", host.call("charge", 19.99, true, "order-1").code)
    }
}
