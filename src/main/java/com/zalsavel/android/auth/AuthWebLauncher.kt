/*
 * Opens sign-in URIs from an activity, either in a container screen tied to a task or in a
 * browser.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.net.Uri

internal interface AuthWebLauncher {
    fun launchContainerActivity(activity: Activity, uri: Uri, taskId: String, toolbarColor: Int)

    fun launchInBrowser(activity: Activity, uri: Uri, toolbarColor: Int): Result<Boolean>

    fun prepare(vararg uris: Uri)
}
