/*
 * Drives RequirementsFragment inside a Robolectric FragmentActivity with fine-location permission
 * denied, location off and the user logged out. It follows the fragment's missing-requirements
 * text as each requirement is met in turn. Each press of the request button handles the
 * requirement at the top of the list: a permission request, then the location settings screen,
 * then sign-in at the browser. After that the fragment posts a result under its tag, which the
 * listener reads. The missing lines appear in a different order from the one the builder was
 * given.
 */
package com.zalsavel.android.sdk.core.requirements

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.sdk.core.R
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class RequirementsFragmentTest {

    @Test
    fun asksForEachMissingRequirementThenAnswersOne() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val app = activity.application
        // All three requirements are made unmet before the SDK is initialised and the user logged
        // out.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(false)
        StandIns.start()
        ZalsaVelSDK.Instance.init(app, StandIns.CLIENT_ID, StandIns.REDIRECT_URL)
        ZettleAuth.instance.logout()

        var code: Int? = null
        // Registered with the activity as lifecycle owner; code stays null until a bundle arrives
        // with the result code.
        activity.supportFragmentManager.setFragmentResultListener("RequirementsFragment:RESULT_TAG", activity) { _, bundle ->
            code = bundle.getInt("RequirementsFragment:RESULT_EXTRA_CODE")
        }
        val fragment = RequirementsFragment.Builder()
            .requirement(Requirement.Authentication)
            .requirement(Requirement.FineLocationPermission)
            .requirement(Requirement.LocationEnabled)
            .scope(Scope.Payment)
            .build()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val missing = fragment.requireView().findViewById<TextView>(R.id.requirements_missing)
        // Waits until the missing text equals the given string resources joined by newlines, so
        // two ids must read "first\nsecond".
        fun awaitMissing(vararg lines: Int) =
            StandIns.awaitMain { missing.text.toString() == lines.joinToString("\n") { activity.getString(it) } }
        fun request() = fragment.requireView().findViewById<android.view.View>(R.id.requirements_request).performClick()

        awaitMissing(
            R.string.requirements_fine_location_permission,
            R.string.requirements_location_enabled,
            R.string.requirements_authentication
        )
        request()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The grant is made on the shadow first, then the callback is called directly with the
        // same permission and request code 1001; the permission line must then drop from the list.
        @Suppress("DEPRECATION")
        fragment.onRequestPermissionsResult(
            1001, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        awaitMissing(R.string.requirements_location_enabled, R.string.requirements_authentication)

        request()
        // Drains every activity started for result and keeps their intent actions; the sequence
        // stops at the first null, so the settings intent is found whatever else was started.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent?.action }.toList()
        assertTrue(Settings.ACTION_LOCATION_SOURCE_SETTINGS in started)
        shadowOf(locationManager).setLocationEnabled(true)
        awaitMissing(R.string.requirements_authentication)

        while (shadowOf(activity).nextStartedActivity != null) Unit // the settings screens opened so far
        request()
        StandIns.browse(activity)
        StandIns.awaitMain { code != null }
        // A result code of 1 is expected once all three requirements are met.
        assertEquals(1, code)
    }
}
