package com.zalsavel.payments.android.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.zalsavel.payments.android.sdk.UserImpl
import com.zalsavel.payments.android.sdk.ZalsaVelSDK

/**
 * Follows the app process: each time the app comes to the foreground, the signed-in user's
 * config is synced, so changes made elsewhere show.
 */
class SdkLifecycle(private val sdk: ZalsaVelSDK) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val user = sdk.user as? UserImpl ?: return
        if (event == Lifecycle.Event.ON_START && user.isLoggedIn) {
            user.auth.syncUserConfig()
        }
    }
}
