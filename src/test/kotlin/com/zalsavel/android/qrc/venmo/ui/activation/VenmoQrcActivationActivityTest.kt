/*
 * Walks VenmoQrcActivationActivity through activation with the real SDK; setUp turns checkout off
 * so the manager starts at NotActivated. The activity first holds a RequirementsFragment, then
 * after resume shows the pager and bottom sheet. The test recreates the fragment's view and
 * follows the privacy link in the agreement body. It then taps activate while recording the header
 * texts at every view-model state, and finally toggles the enable switch both ways, checking both
 * the manager state and the header.
 */
package com.zalsavel.android.qrc.venmo.ui.activation

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.zalsavel.android.qrc.activation.QrcActivationManager
import com.zalsavel.android.qrc.sdk.api.R
import com.zalsavel.android.qrc.ui.activation.QrcActivationState
import com.zalsavel.android.qrc.util.QrcRig
import com.zalsavel.android.qrc.venmo.VenmoQrcSDK
import com.zalsavel.android.sdk.core.requirements.RequirementsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VenmoQrcActivationActivityTest {

    @Before
    fun setUp() {
        QrcRig.init()
        QrcRig.setCheckout(false)
        QrcRig.await { VenmoQrcSDK.activationManager.state.get() == QrcActivationManager.State.NotActivated }
    }

    @Test
    fun `J13 requirements, then pager and sheet, activate, activating, activated`() {
        // Only create() runs at first, so the content fragment can be checked before the activity
        // is started.
        val controller = Robolectric.buildActivity(
            VenmoQrcActivationActivity::class.java, VenmoQrcActivationActivity.newIntent(QrcRig.app)
        ).create()
        val activity = controller.get()
        // Commits any pending fragment transactions, so findFragmentById sees the fragment now in
        // the content container.
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(activity.supportFragmentManager.findFragmentById(android.R.id.content) is RequirementsFragment)
        controller.start().resume().visible()

        QrcRig.await { activity.findViewById<View>(R.id.activation_bottom_sheet_content_active_button)?.isShown == true }
        // One page here, against four for the screen in PayPalQrcActivationActivityTest.
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.activation_viewpager).adapter!!.itemCount)
        val title = activity.findViewById<TextView>(R.id.activation_bottom_sheet_content_title)
        val subtitle = activity.findViewById<TextView>(R.id.activation_bottom_sheet_content_subtitle)
        assertEquals("Venmo", title.text.toString())
        assertEquals("Activate to take payments with Venmo QR codes.", subtitle.text.toString())

        // The screen's view is recreated (as coming back from the back stack), then a link of the details text opens
        // its page.
        val fragments = activity.supportFragmentManager
        val screen = fragments.findFragmentById(android.R.id.content)!!
        fragments.beginTransaction().detach(screen).commitNow()
        fragments.beginTransaction().attach(screen).commitNow()
        val body = activity.findViewById<TextView>(R.id.qrc_activation_bottom_sheet_content_agreement_body)
        val text = body.text as Spanned
        // single throws unless exactly one clickable span covers "privacy notice", so a link
        // doubled by recreating the view would also fail here.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java)
            .single { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == "privacy notice" }
        link.onClick(body)
        // nextStartedActivity gives the intent the span started, which is expected to be an
        // ACTION_VIEW for the privacy page.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/venmo/privacy", opened.dataString)

        // Every state the screen passes through, with the header's texts right after it was shown.
        val shown = mutableListOf<Pair<String, String>>()
        // Looked up by class in the activity's ViewModelStore, so this is the instance the
        // activity got if it used that same store.
        val viewModel = ViewModelProvider(activity)[VenmoQrcActivationViewModel::class.java]
        // The pair is read from the views rather than from the state, so each entry records what
        // the header showed when that state was dispatched.
        viewModel.state.observeForever { shown += title.text.toString() to subtitle.text.toString() }
        activity.findViewById<Button>(R.id.activation_bottom_sheet_content_active_button).performClick()
        QrcRig.await { viewModel.state.value is QrcActivationState.Activated }

        // The message is the whole recorded list, so a failure shows every pair. Activating shows
        // its own title while the subtitle still has the earlier text.
        assertTrue(shown.toString(), "Activating Venmo" to "Activate to take payments with Venmo QR codes." in shown)
        assertEquals("Venmo QR code payments are on" to "Customers can pay you by scanning a Venmo QR code.", shown.last())

        // The enable switch shows, checked, and turns QR payments off and on again.
        val switch = activity.findViewById<CompoundButton>(R.id.activation_bottom_sheet_content_active_switch)
        assertTrue(switch.isShown && switch.isChecked)
        // Each click flips the switch. The first wait checks that the manager received the change,
        // the second that the header and the switch's checked state follow it.
        switch.performClick()
        QrcRig.await { VenmoQrcSDK.activationManager.state.get() == QrcActivationManager.State.Activated(enabled = false) }
        QrcRig.await { title.text.toString() == "Venmo QR code payments are off" && !switch.isChecked }
        switch.performClick()
        QrcRig.await { title.text.toString() == "Venmo QR code payments are on" && switch.isChecked }
    }
}
