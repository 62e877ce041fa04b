/*
 * Runs a browser-based OAuth step in a task of its own. It opens the auth page once, then either
 * hands the redirect URI to AuthManager or cancels the auth task when the user comes back without
 * one. The companion builds the starting intent and records the caller's task id. With that id the
 * activity hides the caller's task from recents while the browser is open and moves it back to
 * front when the flow ends. Two flags, kept across recreation through saved state, decide in
 * onResume whether to launch the page, wait, or cancel.
 */
package com.zalsavel.android.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.AppTask
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.RequiresApi
import com.zalsavel.android.auth.tasks.extractOAuthParamsOrNull
import com.zalsavel.android.sdk.core.R

internal class OAuthActivity : Activity() {
    companion object {
        private const val STATE_RETURNED_FROM_CUSTOM_TAB = "STATE_RETURNED_FROM_CUSTOM_TAB"
        private const val STATE_DID_LAUNCH_IN_CUSTOM_TAB = "STATE_DID_LAUNCH_IN_CUSTOM_TAB"
        const val INTENT_KEY_CALLING_TASK_ID = "INTENT_KEY_CALLING_TASK_ID"

        const val INTENT_KEY_AUTH_TASK_ID = "INTENT_KEY_AUTH_TASK_ID"
        const val INTENT_KEY_AUTH_URI = "INTENT_KEY_AUTH_URI"
        const val INTENT_KEY_TOOLBAR_COLOR = "INTENT_KEY_TOOLBAR_COLOR"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this. Only the URI and color
         * extras are checked by hasRequiredExtras; the task id only steers which task
         * getCallingTask finds.
         */
        internal fun intent(context: Context, uri: Uri, @ColorInt toolbarColor: Int, authTaskId: String, taskId: Int = -1): Intent =
            Intent(context, OAuthActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(INTENT_KEY_CALLING_TASK_ID, taskId)
                .putExtra(INTENT_KEY_AUTH_TASK_ID, authTaskId)
                .putExtra(INTENT_KEY_AUTH_URI, uri)
                .putExtra(INTENT_KEY_TOOLBAR_COLOR, toolbarColor)

        /**
         * Passes the activity's own task id, so that task is the one hidden during the browser
         * step and restored at the end.
         */
        internal fun intent(activity: Activity, uri: Uri, @ColorInt toolbarColor: Int, authTaskId: String): Intent =
            intent(context = activity, uri = uri, toolbarColor = toolbarColor, authTaskId = authTaskId, taskId = activity.taskId)
    }

    private var didReturnFromCustomTab = false
    /**
     * Null means the page has not been launched yet, and onResume launches whenever it is null and
     * the extras are present. After a successful launch it holds the launcher's Boolean result.
     */
    private var didLaunchInCustomTab: Boolean? = null

    private val authManager: AuthManager by ServiceLocatorDelegate(AuthManager::class.java)
    private val authWebLauncher: AuthWebLauncher by ServiceLocatorDelegate(AuthWebLauncher::class.java)

    private fun getActivityManager() =
        getSystemService(ACTIVITY_SERVICE) as? ActivityManager

    /**
     * Looks through this app's tasks for the one whose id equals the calling task id. API Q and
     * later read taskInfo.taskId, older levels read taskInfo.id.
     */
    private fun getCallingTask(): AppTask? =
        if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            getActivityManager()?.appTasks?.firstOrNull {
                val taskId = if (Build.VERSION.SDK_INT >= VERSION_CODES.Q) it.taskInfo.taskId else it.taskInfo.id
                taskId == getCallingTaskId()
            }
        } else {
            null
        }

    @RequiresApi(VERSION_CODES.LOLLIPOP)
    private fun hideCallingTaskFromRecents() {
        getCallingTask()?.setExcludeFromRecents(true)
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun bringCallingTaskToFront() {
        when {
            Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP -> {
                getCallingTask()?.run {
                    setExcludeFromRecents(false)
                    moveToFront()
                }
            }
            else -> {
                // NO-OP
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    fun finishFlow() {
        if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask()
        } else {
            finish()
        }
        bringCallingTaskToFront()
    }

    override fun onBackPressed() = finishFlow()

    /**
     * An absent extra gives Int.MIN_VALUE.
     */
    private fun getCallingTaskId(): Int? = intent?.getIntExtra(INTENT_KEY_CALLING_TASK_ID, Int.MIN_VALUE)

    private fun hasRequiredExtras(): Boolean =
        intent.run {
            hasExtra(INTENT_KEY_AUTH_URI) && hasExtra(INTENT_KEY_TOOLBAR_COLOR)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.let { bundle ->
            didReturnFromCustomTab = bundle.getBoolean(STATE_RETURNED_FROM_CUSTOM_TAB, false)
            // Saved only after a launch; without it the browser has not been opened yet.
            didLaunchInCustomTab = if (bundle.containsKey(STATE_DID_LAUNCH_IN_CUSTOM_TAB)) bundle.getBoolean(STATE_DID_LAUNCH_IN_CUSTOM_TAB) else null
        }

        if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            // This runs on every creation, including recreation after a configuration change.
            hideCallingTaskFromRecents()
        }

        when (val uri = intent?.data) {
            null -> {
                // With no redirect and no launch extras there is nothing to do, so the flow ends.
                // Otherwise onResume opens the page.
                if (!hasRequiredExtras()) finishFlow()
            }
            else -> onCustomTabCallback(uri)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_RETURNED_FROM_CUSTOM_TAB, didReturnFromCustomTab)
        didLaunchInCustomTab?.let { outState.putBoolean(STATE_DID_LAUNCH_IN_CUSTOM_TAB, it) }
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        when (val uri = intent?.data) {
            null -> {
                // A new launch intent resets the flag, so the next onResume opens the page again
                // using the extras of the intent this activity holds.
                if (hasRequiredExtras()) didLaunchInCustomTab = null
            }
            else -> {
                // The redirect is stored on the held intent so that onResume's intent.data check
                // sees it and does not cancel the auth task.
                this.intent.data = uri
                onCustomTabCallback(uri)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (didLaunchInCustomTab == null && hasRequiredExtras()) {
            val uri = intent.getParcelableExtra<Uri>(INTENT_KEY_AUTH_URI)
                ?: throw IllegalArgumentException(
                    """
                    Unexpected type for intent extra INTENT_KEY_AUTH_URI, expected ${Uri::class.java.name}"
                """.trimIndent()
                )

            val toolbarColor = intent.getIntExtra(INTENT_KEY_TOOLBAR_COLOR, Color.BLACK)
            // Success carries the Boolean stored in didLaunchInCustomTab. Failure, or an exception
            // while storing it, ends the flow in the next block.
            var result = authWebLauncher.launchInBrowser(this, uri, toolbarColor)

            try {
                when (result) {
                    is Result.Success -> didLaunchInCustomTab = result.data
                    is Result.Failure -> Unit
                }
            } catch (exception: Exception) {
                result = Result.Failure(throwable = exception)
            }

            try {
                when (result) {
                    is Result.Success -> Unit
                    is Result.Failure -> finishFlow()
                }
            } catch (exception: Exception) {
                result = Result.Failure(throwable = exception)
            }
            // Returning here stops a fresh launch from falling into the cancel check below in the
            // same resume.
            return
        }

        // For example, the user closes the browser, onActivityResult sets didReturnFromCustomTab,
        // and no redirect data has arrived. The auth task is then cancelled by its id and the flow
        // finishes. A launcher result of false has the same effect on the next resume.
        if (didReturnFromCustomTab || didLaunchInCustomTab == false) {
            if (intent.data == null) {
                intent.getStringExtra(INTENT_KEY_AUTH_TASK_ID)?.let {
                    authManager.cancelAuthTask(it)
                }
                finishFlow()
            }
        }
    }

    private fun onCustomTabCallback(uri: Uri) {
        // The caller is brought to front first, and a spinner shows while continueAuthTask runs. A
        // URI that yields no OAuth params finishes the flow without cancelling the auth task.
        bringCallingTaskToFront()

        setContentView(R.layout.activity_oauth)
        findViewById<View>(R.id.spinner).visibility = View.VISIBLE

        when (val authParams = uri.extractOAuthParamsOrNull()) {
            null -> finishFlow()
            else -> authManager.continueAuthTask(authParams).registerResultListener {
                // The flow is finished whatever the result is.
                finishFlow()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any returning result counts, whatever its request or result code.
        didReturnFromCustomTab = true
    }
}
