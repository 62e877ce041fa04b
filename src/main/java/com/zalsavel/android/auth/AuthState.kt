/*
 * The two login states that auth-state listeners are told about.
 */
package com.zalsavel.android.auth

sealed class AuthState {
    object LoggedIn : AuthState()
    object LoggedOut : AuthState()
}
