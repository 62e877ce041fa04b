/*
 * Turns each unmet Requirement into the action that can satisfy it: a login, a system dialog or
 * settings screen, or a runtime permission prompt, each launched from a host Fragment. The host
 * must pass its onRequestPermissionsResult and onActivityResult calls on to this class. The
 * location-related results then call RequirementsChecker.recheck() so the requirement state is
 * checked again. A private SharedPreferences flag records whether fine location was last denied,
 * and that flag decides between showing the system prompt and opening the app's details settings.
 */
package com.zalsavel.payments.android.ui.util

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.Fragment
import com.zalsavel.payments.android.readers.core.Requirement
import com.zalsavel.payments.android.readers.core.RequirementsChecker
import com.zalsavel.payments.android.sdk.ZalsaVelSDK

internal class RequirementRequestDispatcher(context: Context) {

    /**
     * Holds the fine-location denial flag written in onRequestPermissionsResult, so a denial is
     * remembered after the fragment is gone.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("zalsaVel-SDK-Permissions", Context.MODE_PRIVATE)

    private fun onRequestAuthentication(host: Fragment) {
        // Needs the host to be attached to an activity, since requireActivity throws otherwise.
        ZalsaVelSDK.Instance.user.login(host.requireActivity())
    }

    private fun onRequestBluetoothEnabled(host: Fragment) {
        // Its result comes back under BLUETOOTH_ENABLED, which onActivityResult does not act on.
        host.startActivityForResult(
            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
            BLUETOOTH_ENABLED
        )
    }

    private fun onRequestLocationEnabled(host: Fragment) {
        host.startActivityForResult(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            LOCATION_ENABLED
        )
    }

    private fun onRequestLocationPermission(host: Fragment) {
        // Defaults to false, so the very first request shows the system permission prompt.
        val wasDenied = preferences.getBoolean(LOCATION_PERMISSION_DENIED, false)

        // Once denied, the permission can only be granted from the app's settings screen
        if (wasDenied || host.shouldShowRequestPermissionRationale(PERMISSION_FINE_LOCATION)) {
            // Both paths report back under LOCATION_PERMISSION: the settings screen through
            // onActivityResult and the prompt through onRequestPermissionsResult, so either one
            // leads to a recheck.
            host.startActivityForResult(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", host.requireContext().packageName, null)),
                LOCATION_PERMISSION
            )
        } else {
            host.requestPermissions(arrayOf(PERMISSION_FINE_LOCATION), LOCATION_PERMISSION)
        }
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == LOCATION_PERMISSION) {
            // Finds the permission by name rather than assuming index 0; a missing entry, such as
            // the empty arrays of a cancelled request, counts as denied.
            val permissionIndex = permissions.indexOfFirst { it == PERMISSION_FINE_LOCATION }
            val grantResult =
                if (permissionIndex != -1) grantResults[permissionIndex] else PackageManager.PERMISSION_DENIED

            // Any result other than granted stores true and a grant clears it, so the settings
            // route is used again only after a new denial.
            preferences
                .edit()
                .putBoolean(LOCATION_PERMISSION_DENIED, grantResult != PackageManager.PERMISSION_GRANTED)
                .apply()
            // Runs after apply() has updated the in-memory preferences, so the flag is already
            // current for the next request.
            RequirementsChecker.recheck()
        }
    }

    /** A return from the settings screens may have changed the location permission or switch. */
    fun onActivityResult(requestCode: Int) {
        if (requestCode == LOCATION_PERMISSION || requestCode == LOCATION_ENABLED) RequirementsChecker.recheck()
    }

    /**
     * Requirements not listed fall into the else branch, and for those this method does nothing.
     */
    fun request(host: Fragment, requirement: Requirement) {
        when (requirement) {
            Requirement.FineLocationPermission -> onRequestLocationPermission(host)
            Requirement.LocationEnabled -> onRequestLocationEnabled(host)
            Requirement.BluetoothEnabled -> onRequestBluetoothEnabled(host)
            Requirement.Authentication -> onRequestAuthentication(host)
            else -> Unit
        }
    }

    private companion object {
        const val LOCATION_PERMISSION_DENIED = "zalsaVel-SDK-Permissions-Fine-Location-Denied"
        const val PERMISSION_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION

        /**
         * Separate codes let the two result callbacks tell the three flows apart.
         */
        const val LOCATION_PERMISSION = 1001
        const val LOCATION_ENABLED = 1002
        const val BLUETOOTH_ENABLED = 1003
    }
}
