package com.zalsavel.android.auth.tasks

import android.net.Uri
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.model.AuthData

/**
 * What the sign-in service put on the redirect URI: a [code] or an [error], and the [state]
 * (the auth task id) it was given.
 */
internal data class OAuthParams(val state: String?, val code: String?, val error: String?)

internal fun Uri.extractOAuthParamsOrNull(): OAuthParams? {
    val code = getQueryParameter("code")
    val error = getQueryParameter("error")
    return if (code == null && error == null) null else OAuthParams(getQueryParameter("state"), code, error)
}

/**
 * The result of a sign-in that finished after its task was gone (e.g. the app process was
 * restarted while the browser was open).
 */
class RestoredAuthTaskResultInfo(val result: Result<AuthData>)

/**
 * One sign-in in progress. Listeners registered after it finished get the result at once.
 */
internal class AuthTask(val id: String) {
    private val listeners = mutableListOf<(Result<AuthData>) -> Unit>()
    private var result: Result<AuthData>? = null

    fun registerResultListener(listener: (Result<AuthData>) -> Unit) {
        val done = synchronized(this) {
            if (result == null) listeners.add(listener)
            result
        }
        done?.let(listener)
    }

    /** Only the first result counts. */
    fun finish(result: Result<AuthData>): Boolean {
        val toCall = synchronized(this) {
            if (this.result != null) return false
            this.result = result
            listeners.toList().also { listeners.clear() }
        }
        toCall.forEach { it(result) }
        return true
    }
}
