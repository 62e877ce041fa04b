package com.zalsavel.payments.android.sdk

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.StateObserver

/**
 * Shows the signed-in user from each user config the auth library holds.
 */
internal class UserConfigStateObserver(private val user: UserImpl) : StateObserver<UserConfig> {
    override fun onNext(value: UserConfig) {
        if (user.isLoggedIn) {
            user._state.set(User.AuthState.LoggedIn(user.toInfo(value.userInfo)))
        }
    }
}
