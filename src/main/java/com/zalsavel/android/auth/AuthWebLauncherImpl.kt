/*
 * Opens an auth URI in a Chrome Custom Tab when Chrome's Custom Tabs service can be resolved, and
 * otherwise in any app that handles ACTION_VIEW; the container path instead starts OAuthActivity.
 * Warm-up binds to Chrome's Custom Tabs service, and once connected it calls warmup, records the
 * connection and runs a callback. Each callback unbinds through the shared weak connection field,
 * and prepare's callback first hints the likely URLs. A warm-up runs as soon as an instance is
 * constructed.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection
import java.lang.ref.WeakReference

internal class AuthWebLauncherImpl(
    private val context: Context,
    private val isCustomTabsSupported: () -> Boolean = {
        val intent = Intent(CUSTOM_TABS_SERVICE_ACTION)
        intent.setPackage(CHROME_PACKAGE_NAME)
        try {
            context.packageManager.queryIntentServices(intent, 0)?.isNotEmpty() == true
        } catch (ignore: Exception) {
            false
        }
    }
) : AuthWebLauncher {

    // Set by warmUp and reset on connect, then read by the callbacks to unbind; null before any
    // binding and after a disconnect.
    internal var connection: WeakReference<CustomTabsServiceConnection>? = null

    init {
        class UnbindConnectionCallback : (CustomTabsClient) -> Unit {
            override fun invoke(client: CustomTabsClient) {
                connection?.get()?.let { unbindService(it) }
            }
        }

        // The constructor's warm-up callback only unbinds, so the service is released once warmup
        // has been requested.
        warmUp(UnbindConnectionCallback())
    }

    private fun launchStandardBrowser(activity: Activity, uri: Uri) {
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply { data = uri })
    }

    private fun unbindService(connection: ServiceConnection) {
        try {
            context.unbindService(connection)
        } catch (ignore: Exception) {
            // service wasn't bound?
        }
    }

    override fun launchContainerActivity(
        activity: Activity,
        uri: Uri,
        taskId: String,
        toolbarColor: Int
    ) {
        // Only the task id and toolbar color are passed on; no Custom Tabs check happens on this
        // path.
        activity.startActivity(OAuthActivity.intent(activity, uri, toolbarColor, taskId))
    }

    @Suppress("OverridingDeprecatedMember")
    internal fun launchCustomTab(activity: Activity, uri: Uri, color: Int): Result<Boolean> {
        // Returns true only when a custom tab was started and false after a plain browser
        // fallback; exceptions from either start are left to the caller.
        if (isCustomTabsSupported()) {
            CustomTabsIntent
                .Builder()
                .setToolbarColor(color)
                .build()
                .apply {
                    intent.data = uri
                    activity.startActivityForResult(intent, 1)
                }
            return true.asResult()
        } else {
            launchStandardBrowser(activity, uri)
        }
        return false.asResult()
    }

    override fun launchInBrowser(activity: Activity, uri: Uri, toolbarColor: Int): Result<Boolean> {
        // If the custom tab path throws, the plain browser is tried; success yields false, and a
        // second failure is returned as that exception's result.
        return try {
            launchCustomTab(activity, uri, toolbarColor)
        } catch (ignore: Exception) {
            try {
                launchStandardBrowser(activity, uri)
            } catch (e: Exception) {
                return e.asResult()
            }

            false.asResult()
        }
    }

    override fun prepare(vararg uris: Uri) {
        class PrepareCallback(private val uris: Array<out Uri>) : (CustomTabsClient?) -> Unit {
            override fun invoke(client: CustomTabsClient?) {
                var additionalUris: List<Bundle>? = null

                // With three URIs, the first goes to mayLaunchUrl and the other two become Bundles
                // under KEY_URL; with one, additionalUris stays null; with none, no hint is sent
                // but the service is still unbound.
                if (uris.isNotEmpty()) {
                    if (uris.size > 1) {
                        additionalUris = uris.toList()
                            .subList(fromIndex = 1, toIndex = uris.size)
                            .map { uri ->
                                Bundle().apply {
                                    putParcelable(CustomTabsService.KEY_URL, uri)
                                }
                            }
                    }

                    client?.newSession(null)?.mayLaunchUrl(uris.first(), null, additionalUris)
                }

                connection?.get()?.let { unbindService(it) }
            }
        }

        warmUp(PrepareCallback(uris))
    }

    /*
     * Warms up the browser on the user device.
     */
    internal fun warmUp(onWarmedUp: (client: CustomTabsClient) -> Unit) {
        // When unsupported, nothing is bound and the callback never runs.
        if (!isCustomTabsSupported()) {
            return
        }

        connection = WeakReference(object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(
                name: ComponentName,
                client: CustomTabsClient
            ) {
                client.warmup(0)
                // The field may point to a later binding by now; the callbacks unbind this one.
                connection = WeakReference(this)
                onWarmedUp(client)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // A disconnect empties the field, so later unbind callbacks find nothing to
                // unbind.
                connection?.clear()
                connection = null
            }
        })

        // The binding is attempted only if the weakly held connection object is still reachable.
        connection?.get()?.let { connection ->
            CustomTabsClient.bindCustomTabsService(
                context,
                CHROME_PACKAGE_NAME,
                connection
            )
        }
    }

    companion object {
        private const val CHROME_PACKAGE_NAME = "com.android.chrome"
        private const val CUSTOM_TABS_SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService"
    }
}
