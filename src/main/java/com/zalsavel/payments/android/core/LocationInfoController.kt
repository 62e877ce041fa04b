/*
 * Tracks whether location is usable. read checks the fine location permission first and then the
 * location switch, and update publishes the result. The state is first computed at construction;
 * start registers a receiver for provider and mode changes, so switch changes appear only after
 * start. No broadcast is registered for permission changes, so they show up only on the next
 * update.
 */
package com.zalsavel.payments.android.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.zalsavel.android.commons.state.MutableState

/** Follows the location permission and the location switch through Android's [LocationManager]. */
class LocationInfoController private constructor(private val context: Context) : LocationInfo {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val mutableState = MutableState.create<LocationInfo.State>(read())

    override val state: com.zalsavel.android.commons.state.State<LocationInfo.State> = mutableState

    override val lastKnown: Location?
        @SuppressLint("MissingPermission")
        get() = if (hasPermission()) {
            // Picks the newest last known fix by time among the enabled providers; the result is
            // null when none has a fix.
            locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } else {
            null
        }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = update()
    }

    private var started = false

    /** Starts following the location switch; later calls do nothing. */
    fun start() {
        // Only the flag is guarded, which is enough for concurrent callers to register at most
        // once.
        synchronized(this) {
            if (started) return
            started = true
        }
        val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION).apply {
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }
        context.registerReceiver(receiver, filter)
        // Refreshes right away, since the state may have changed between construction and start.
        update()
    }

    internal fun update() = mutableState.set(read())

    private fun hasPermission() = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    private fun read(): LocationInfo.State = when {
        !hasPermission() -> LocationInfo.State.Denied
        !LocationManagerCompat.isLocationEnabled(locationManager) -> LocationInfo.State.Disabled
        else -> LocationInfo.State.Enabled
    }

    companion object {
        /**
         * The application context is used so that the held Context and the registered receiver are
         * not tied to an Activity.
         */
        operator fun invoke(context: Context): LocationInfoController =
            LocationInfoController(context.applicationContext)
    }
}
