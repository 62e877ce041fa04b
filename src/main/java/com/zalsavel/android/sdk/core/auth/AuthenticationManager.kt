package com.zalsavel.android.sdk.core.auth

import android.app.Activity

/**
 * What the SDK's screens need from the signed-in session.
 */
interface AuthenticationManager {
    val isLoggedIn: Boolean

    /**
     * Starts the browser sign-in from [activity].
     */
    fun login(activity: Activity)
}
