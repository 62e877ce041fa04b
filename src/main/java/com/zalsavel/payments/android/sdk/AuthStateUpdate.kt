package com.zalsavel.payments.android.sdk

import com.zalsavel.android.auth.AuthState

/**
 * Applies an auth state snapshot. A signed-in user is shown once the user config is known
 * (UserConfigStateObserver); until then the state stays as it is.
 */
internal class AuthStateUpdate(private val snapshot: AuthState) : (User.AuthState) -> User.AuthState {
    override fun invoke(current: User.AuthState): User.AuthState = when (snapshot) {
        AuthState.LoggedOut -> User.AuthState.LoggedOut
        AuthState.LoggedIn -> current
    }
}
