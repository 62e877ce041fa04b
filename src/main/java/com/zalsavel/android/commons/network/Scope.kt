package com.zalsavel.android.commons.network

/**
 * What a request or a sign-in is for; each maps to the auth scopes it needs.
 */
sealed class Scope {
    object Payment : Scope()
    object Refund : Scope()
}
