package com.zalsavel.android.net

interface Authenticator {
    /**
     * Called with a 401 response; returns the request to send instead, or null to keep the response.
     */
    fun authenticate(response: Response<*>): Request?
}
