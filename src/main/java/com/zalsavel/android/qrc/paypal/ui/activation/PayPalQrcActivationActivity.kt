/*
 * Hosts the PayPal QR activation flow. onCreate applies a floating theme, subscribes to the view
 * model's state and first shows a requirements screen. The view model starts only when that screen
 * reports success, and otherwise the activity finishes. Each state the view model emits goes to
 * the base class through setState. The nested builder chooses between this activity and the Venmo
 * one when making an intent.
 */
package com.zalsavel.android.qrc.paypal.ui.activation

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.viewModels
import androidx.lifecycle.Observer

import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.qrc.paypal.ui.PayPalQrcType
import com.zalsavel.android.qrc.ui.activation.ActivationActivityResources
import com.zalsavel.android.qrc.ui.activation.ActivationFragment
import com.zalsavel.android.qrc.ui.activation.QrcActivationActivity
import com.zalsavel.android.qrc.ui.activation.QrcActivationState
import com.zalsavel.android.qrc.venmo.ui.activation.VenmoQrcActivationActivity
import com.zalsavel.android.sdk.core.R
import com.zalsavel.android.sdk.core.requirements.Requirement
import com.zalsavel.android.sdk.core.requirements.RequirementsFragment

class PayPalQrcActivationActivity : QrcActivationActivity() {
    /**
     * This view model is activity-scoped. PayPalQrcActivationFragment asks for it with the
     * activity as owner, so it gets this same instance.
     */
    private val viewModel: PayPalQrcActivationViewModel by viewModels()

    override val activityResources: ActivationActivityResources = payPalQrcActivationResources

    private val observer = Observer<QrcActivationState> {
        setState(it)
    }

    private fun onInternalBuildStart() {
        viewModel.onStart()
    }

    private fun onPublicBuildStart() {
        // The listener is registered before the fragment is shown, so its result is not missed.
        // The key strings must match the ones the requirements fragment sends.
        supportFragmentManager.setFragmentResultListener(
            "RequirementsFragment:RESULT_TAG",
            this,
            { _, bundle ->
                val resultCode = bundle.getInt("RequirementsFragment:RESULT_EXTRA_CODE", 0)
                // Only code 1 counts as success. Any other value, including the default 0 when the
                // extra is missing, finishes the activity.
                if (resultCode == 1) {
                    // All requirements have been fulfilled.
                    viewModel.onStart()
                } else {
                    // Requirements not fulfilled. Current process cannot continue.
                    finish()
                }
            }
        )
        // Authentication, fine location permission and enabled location services must all be met
        // under the Payment scope before activation may start.
        val fragment = RequirementsFragment.Builder()
            .requirement(Requirement.Authentication)
            .requirement(Requirement.FineLocationPermission)
            .requirement(Requirement.LocationEnabled)
            .scope(Scope.Payment)
            .build()
        navigateTo(fragment)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_FloatingStyle_Light)
        // Observing before onPublicBuildStart means no state emitted after viewModel.onStart can
        // be missed by setState.
        viewModel.state.observe(this, observer)
        onPublicBuildStart()
    }

    override fun onCreateActivationFragment(): ActivationFragment {
        return PayPalQrcActivationFragment()
    }

    class IntentBuilder(private val context: Context) {
        private var appearance = PayPalQrcType.PayPal

        fun appearance(appearance: PayPalQrcType) = apply {
            this.appearance = appearance
        }

        fun build(): Intent {
            // PayPal is the default. Any other appearance, such as Venmo, opens
            // VenmoQrcActivationActivity instead.
            val activityClass = if (appearance == PayPalQrcType.PayPal) {
                PayPalQrcActivationActivity::class.java
            } else {
                VenmoQrcActivationActivity::class.java
            }
            return Intent(context, activityClass)
        }
    }
}
