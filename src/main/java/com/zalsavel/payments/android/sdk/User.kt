/*
 * Defines the signed-in user the SDK exposes: an observable auth state that carries the user's
 * details, plus the sign-in, scope and sign-out calls.
 */
package com.zalsavel.payments.android.sdk

import android.app.Activity
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.sdk.core.auth.AuthenticationManager
import java.util.UUID

interface User : AuthenticationManager {

    sealed class AuthState {
        object Initial : AuthState()
        object LoggedOut : AuthState()
        /**
         * As a data class, LoggedIn states with equal info are equal.
         */
        data class LoggedIn(val info: Info) : AuthState()
    }

    /**
     * The user's details; the profile image, organization and country may be null.
     */
    interface Info {
        val userUUID: String
        val publicName: String
        val profileImageUrl: ProfileImageUrlImpl?
        val organizationUUID: UUID?
        val timeZoneId: String
        val countryId: CountryId?
        val currency: String
    }

    val state: State<AuthState>

    fun login(refreshToken: String)

    fun login(activity: Activity, toolbarColor: Int?)

    fun login(activity: Activity, onResult: (Result<AuthData>) -> Unit)

    /**
     * Asks the user to confirm the sign-in for [scope], signing in first when nobody is.
     */
    fun elevate(activity: Activity, scope: Scope, onResult: (Result<AuthData>) -> Unit)

    fun hasScopes(scope: Scope, onResult: (Boolean) -> Unit)

    fun logout()
}
