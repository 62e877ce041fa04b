/*
 * Checks that a fine-location request first shows the runtime permission dialog, and that once the
 * answer is a denial, later requests open the app's details settings page instead. One dispatcher
 * receives the answers through onRequestPermissionsResult with request code 1001. After the grant,
 * a fresh dispatcher on the same activity repeats the request, so the check covers an answer kept
 * beyond one dispatcher object.
 */
package com.zalsavel.payments.android.ui.util

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zalsavel.payments.android.readers.core.Requirement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequirementRequestDispatcherTest {

    @Test
    fun onceDeniedTheLocationPermissionIsAskedForInTheAppSettings() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = Fragment()
        activity.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
        val dispatcher = RequirementRequestDispatcher(activity)
        // Pops every activity started for result so far. Each call therefore sees only the starts
        // since the previous call, and an earlier settings launch cannot leak into a later check.
        fun started() = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent?.action }.toList()

        dispatcher.request(host, Requirement.FineLocationPermission)
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        // This drains the queue, so only the first request is checked here: it must not go
        // straight to settings.
        assertFalse(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in started())

        // the answer lists no permission at all: counts as denied
        dispatcher.onRequestPermissionsResult(1001, emptyArray(), IntArray(0))
        dispatcher.request(host, Requirement.FineLocationPermission)
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:${activity.packageName}", intent.dataString)

        // a grant clears it: a new dispatcher reads the stored answer
        dispatcher.onRequestPermissionsResult(
            1001, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        RequirementRequestDispatcher(activity).request(host, Requirement.FineLocationPermission)
        assertFalse(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in started())
    }
}
