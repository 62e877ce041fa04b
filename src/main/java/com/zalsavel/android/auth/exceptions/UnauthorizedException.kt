/*
 * Signals that a call needed a signed-in user's access token and found none.
 */
package com.zalsavel.android.auth.exceptions

class UnauthorizedException(message: String = "No user is signed in") : Exception(message)
