package com.zalsavel.android.qrc.ui.activation

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * Base of the activation activities: shows one fragment at a time (first the requirements, then
 * the activation screen).
 */
abstract class QrcActivationActivity : AppCompatActivity() {
    abstract val activityResources: ActivationActivityResources

    private var activationFragmentShown = false

    internal abstract fun onCreateActivationFragment(): ActivationFragment

    fun navigateTo(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment)
            .commit()
    }

    /**
     * Once the activation state is known, the activation fragment replaces the current one; from
     * then on the fragment follows the state itself.
     */
    fun setState(state: QrcActivationState) {
        val known = state is QrcActivationState.NotActivated ||
            state is QrcActivationState.Activating ||
            state is QrcActivationState.Activated
        if (known && !activationFragmentShown) {
            activationFragmentShown = true
            navigateTo(onCreateActivationFragment())
        }
    }
}
