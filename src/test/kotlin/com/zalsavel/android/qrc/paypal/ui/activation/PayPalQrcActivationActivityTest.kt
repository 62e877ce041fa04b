/*
 * Checks that PayPalQrcActivationActivity.IntentBuilder chooses the activity class from the
 * appearance it is given. It also checks that the default screen, opened with PAYPAL_QRC_INSTORE
 * added to the organisation, shows its own toolbar title, subtitle, country-specific agreement
 * body and a four-page pager. The feature is removed again in finally, so the shared user config
 * stays as the other tests expect.
 */
package com.zalsavel.android.qrc.paypal.ui.activation

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.zalsavel.android.qrc.paypal.ui.PayPalQrcType
import com.zalsavel.android.qrc.sdk.api.R
import com.zalsavel.android.qrc.util.QrcRig
import com.zalsavel.android.qrc.venmo.ui.activation.VenmoQrcActivationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayPalQrcActivationActivityTest {

    @Test
    fun `J14 the appearance picks the screen, PayPal's shows the texts for the user's country`() {
        QrcRig.init()
        val builder = PayPalQrcActivationActivity.IntentBuilder(QrcRig.app)
        // With no appearance set, the builder targets PayPalQrcActivationActivity itself; with
        // PayPalQrcType.Venmo it targets VenmoQrcActivationActivity instead.
        assertEquals(PayPalQrcActivationActivity::class.java.name, builder.build().component!!.className)
        assertEquals(
            VenmoQrcActivationActivity::class.java.name,
            PayPalQrcActivationActivity.IntentBuilder(QrcRig.app).appearance(PayPalQrcType.Venmo).build().component!!.className
        )

        // The feature is added only after the intents are built, so building an intent does not
        // depend on it.
        QrcRig.changeUser { it.features.add("PAYPAL_QRC_INSTORE") }
        try {
            val activity = Robolectric.buildActivity(PayPalQrcActivationActivity::class.java, builder.build()).setup().get()
            // Waiting for the activate button to be shown ensures the bottom sheet content is in
            // place before the fragment's view is torn down below.
            QrcRig.await { activity.findViewById<View>(R.id.activation_bottom_sheet_content_active_button)?.isShown == true }
            // The view is recreated, as when coming back from the back stack.
            val screen = activity.supportFragmentManager.findFragmentById(android.R.id.content)!!
            // Detaching and then attaching destroys and rebuilds the fragment's view. The
            // assertions that follow therefore check texts bound when a view is recreated, not
            // only when it is first created.
            activity.supportFragmentManager.beginTransaction().detach(screen).commitNow()
            activity.supportFragmentManager.beginTransaction().attach(screen).commitNow()

            assertEquals("PayPal", activity.findViewById<Toolbar>(R.id.toolbar).title)
            assertEquals(
                "Activate to take payments with PayPal QR codes. Read more below.",
                activity.findViewById<TextView>(R.id.activation_bottom_sheet_content_subtitle).text.toString()
            )
            // The stand-in's user is in the US.
            assertEquals(
                QrcRig.app.getString(com.zalsavel.android.qrc.paypal.sdk.R.string.paypal_qrc_activation_details_body_us),
                activity.findViewById<TextView>(R.id.qrc_activation_bottom_sheet_content_agreement_body).text.toString()
            )
            val pager = activity.findViewById<ViewPager2>(R.id.activation_viewpager)
            // Four pages here, against one for the screen checked in
            // VenmoQrcActivationActivityTest.
            assertEquals(4, pager.adapter!!.itemCount)
            val decor = activity.window.decorView
            // The decor view is measured and laid out at 480 by 800 so the pager's RecyclerView
            // binds its first page; before layout there is no pager item view for findViewById to
            // return.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, 480, 800)
            assertEquals(
                "Take payments with PayPal and Venmo QR codes",
                pager.findViewById<TextView>(R.id.activation_pager_item_text).text.toString()
            )
        } finally {
            QrcRig.changeUser { it.features.remove("PAYPAL_QRC_INSTORE") }
        }
    }
}
