/*
 * Checks the payment failure screen. The first test starts a 1500 USD payment in
 * VenmoQrcPaymentActivity and takes its transaction from the activity's TransactionViewModel. It
 * has the buyer cancel, then checks the failure texts and that dismiss finishes the activity. The
 * second test hosts QrcPaymentFailedFragment alone in a plain FragmentActivity and sets a failure
 * whose reason has no body text. It checks that the subtitle is hidden but keeps its space, and
 * that accessibility skips it.
 */
package com.zalsavel.android.qrc.venmo.ui.payment

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.zalsavel.android.qrc.sdk.api.R
import com.zalsavel.android.qrc.transaction.QrcTransaction
import com.zalsavel.android.qrc.transaction.QrcTransactionFailureReason
import com.zalsavel.android.qrc.ui.payment.QrcPaymentFailedFragment
import com.zalsavel.android.qrc.ui.payment.QrcPaymentState
import com.zalsavel.android.qrc.util.QrcRig
import java.util.Currency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class VenmoQrcPaymentActivityTest {

    @Test
    fun `J15 a payment the buyer cancels shows why it failed`() {
        QrcRig.init()
        QrcRig.setCheckout(true)
        val intent = VenmoQrcPaymentActivity.newIntent(QrcRig.app, 1500, Currency.getInstance("USD"), "Coffee")
        val activity = Robolectric.buildActivity(VenmoQrcPaymentActivity::class.java, intent).setup().get()
        // The !! fails the test at once if the activity has not started a transaction by the end
        // of setup().
        val transaction = ViewModelProvider(activity)[VenmoQrcPaymentActivity.TransactionViewModel::class.java].transaction!!
        val payload = QrcRig.awaitState<QrcTransaction.State.AwaitingScan>(transaction).qrcPayload

        StandIns.qrc.cancel(payload)
        // Safe call, because the failure layout may not exist yet; the wait keeps checking until
        // its title is VISIBLE.
        QrcRig.await { activity.findViewById<View>(R.id.qrc_payment_failure_title)?.visibility == View.VISIBLE }
        assertEquals("Payment cancelled", activity.findViewById<TextView>(R.id.qrc_payment_failure_title).text.toString())
        val subTitle = activity.findViewById<TextView>(R.id.qrc_payment_failure_sub_title)
        assertEquals(View.VISIBLE, subTitle.visibility)
        assertEquals("The customer cancelled the payment in their app.", subTitle.text.toString())

        activity.findViewById<Button>(R.id.qrc_payment_failure_dismiss).performClick()
        // isFinishing is true as soon as finish() has been called, so no looper run is needed
        // before asserting.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `a reason without a body hides the subtitle`() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = QrcPaymentFailedFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val title = activity.findViewById<TextView>(R.id.qrc_payment_failure_title)
        val subTitle = activity.findViewById<TextView>(R.id.qrc_payment_failure_sub_title)

        // setState is called directly, with no transaction behind it, so the fragment renders only
        // from the given QrcPaymentState.
        fragment.setState(QrcPaymentState.Failed(QrcTransactionFailureReason.CancelledByMerchant))
        assertEquals("Payment cancelled", title.text.toString())
        // INVISIBLE rather than GONE, so the subtitle keeps its space in the layout, while
        // IMPORTANT_FOR_ACCESSIBILITY_NO keeps screen readers from announcing the empty view.
        assertEquals(View.INVISIBLE, subTitle.visibility)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, subTitle.importantForAccessibility)
    }
}
