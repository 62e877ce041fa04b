/*
 * Hosts the Venmo activation flow. On creation it observes the shared view model and hands each
 * state to the base class through setState. It then shows a requirements fragment for
 * authentication, fine location permission and location enabled, in the payment scope. The view
 * model starts only when that fragment reports code 1; any other code, including a missing one
 * read as 0, finishes the activity. The base class gets VenmoQrcActivationFragment as its
 * activation fragment, and that fragment shares this activity's view model.
 */
package com.zalsavel.android.qrc.venmo.ui.activation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.qrc.ui.activation.ActivationActivityResources
import com.zalsavel.android.qrc.ui.activation.ActivationFragment
import com.zalsavel.android.qrc.ui.activation.QrcActivationActivity
import com.zalsavel.android.qrc.ui.activation.QrcActivationState
import com.zalsavel.android.sdk.core.requirements.Requirement
import com.zalsavel.android.sdk.core.requirements.RequirementsFragment

open class VenmoQrcActivationActivity : QrcActivationActivity() {

    companion object {
        /**
         * Starting this intent is how callers open the flow.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, VenmoQrcActivationActivity::class.java)
        }
    }

    /**
     * Scoped to the activity. The fragment asks for the same type with the activity as owner, so
     * both get this instance.
     */
    private val viewModel: VenmoQrcActivationViewModel by viewModels()

    override val activityResources: ActivationActivityResources = venmoQrcActivationResources

    private val observer =
        Observer<QrcActivationState> { state ->
            setState(state)
        }

    private fun onInternalBuildStart() {
        viewModel.onStart()
    }

    private fun onPublicBuildStart() {
        // Registered with this activity as lifecycle owner, before the requirements fragment is
        // shown, so its result reaches this listener.
        supportFragmentManager.setFragmentResultListener(
            "RequirementsFragment:RESULT_TAG",
            this
        ) { _, bundle ->
            // Result code 1 means all requirements were fulfilled
            when (bundle.getInt("RequirementsFragment:RESULT_EXTRA_CODE", 0)) {
                1 -> viewModel.onStart()
                else -> finish()
            }
        }

        val requirements = RequirementsFragment.Builder()
            .requirement(Requirement.Authentication)
            .requirement(Requirement.FineLocationPermission)
            .requirement(Requirement.LocationEnabled)
            .scope(Scope.Payment)
            .build()
        navigateTo(requirements)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observing begins before the requirements check, so states that come after
        // viewModel.onStart reach setState.
        viewModel.state.observe(this, observer)
        onPublicBuildStart()
    }

    override fun onCreateActivationFragment() : ActivationFragment {
        return VenmoQrcActivationFragment()
    }
}
