/*
 * Chains a login result into an elevation. A successful login starts user.elevate with the
 * caller's scope, toolbar color and onResult, and that call later delivers the verify result. A
 * failed login goes straight to onResult.
 */
package com.zalsavel.payments.android.sdk

import android.app.Activity
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.commons.network.Scope

internal class ElevateResultHandler(
    private val user: UserImpl,
    private val activity: Activity,
    private val scope: Scope,
    private val toolbarColor: Int,
    private val onResult: (Result<AuthData>) -> Unit
) : (Result<AuthData>) -> Unit {

    override fun invoke(result: Result<AuthData>) {
        // If starting the elevation throws, the exception replaces the success, so the caller
        // still receives a Failure.
        val checked: Result<AuthData> = try {
            when (result) {
                is Result.Success -> user.elevate(activity, scope, toolbarColor, onResult)
                is Result.Failure -> Unit
            }
            result
        } catch (e: Exception) {
            Result.Failure(throwable = e)
        }
        try {
            when (checked) {
                is Result.Success -> Unit
                is Result.Failure -> onResult(checked)
            }
        } catch (e: Exception) {
            Result.Failure(throwable = e)
        }
    }
}
