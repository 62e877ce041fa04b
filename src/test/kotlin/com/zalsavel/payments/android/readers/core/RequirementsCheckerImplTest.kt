/*
 * Runs RequirementsCheckerImpl against Robolectric's permission, location manager and Bluetooth
 * shadows, plus a dynamic proxy for ZettleAuth, and waits for its state to reach an expected
 * value. Denied lists the unmet requirements in a fixed order: fine location permission, location
 * enabled, Bluetooth enabled, authentication. Permission changes reach the checker through
 * LocationInfoController.update, Bluetooth through a state-changed broadcast, and sign-in through
 * the captured user-config listener. Each test starts with permission denied, location off and
 * Bluetooth off.
 */
package com.zalsavel.payments.android.readers.core

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.model.UserInfo
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.thread.Priority
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.core.LocationInfoController
import com.zalsavel.payments.android.readers.core.Requirement.Authentication
import com.zalsavel.payments.android.readers.core.Requirement.BluetoothEnabled
import com.zalsavel.payments.android.readers.core.Requirement.FineLocationPermission
import com.zalsavel.payments.android.readers.core.Requirement.LocationEnabled
import com.zalsavel.payments.android.readers.core.RequirementsChecker.State.Denied
import com.zalsavel.payments.android.readers.core.RequirementsChecker.State.Granted
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequirementsCheckerImplTest {

    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Set when the checker registers with the proxy; calling it with a config plays a sign-in.
     */
    private var userConfigListener: ((UserConfig?) -> Unit)? = null

    /** Only the user-config listener is used by the checker. */
    private val auth = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ZettleAuth::class.java)) { _, method, args ->
        @Suppress("UNCHECKED_CAST")
        if (method.name == "registerUserConfigUpdateListener") userConfigListener = args[0] as (UserConfig?) -> Unit
        null
    } as ZettleAuth

    @Before
    fun setUp() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setLocationEnabled(false)
        setBluetooth(BluetoothAdapter.STATE_OFF)
    }

    /**
     * Sets the adapter's shadow state and sends ACTION_STATE_CHANGED with the same state, so
     * receivers for that action see the change.
     */
    private fun setBluetooth(state: Int) {
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setState(state)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
    }

    /**
     * Each checker gets its own newly created and started EventsLoop.
     */
    private fun checker(location: LocationInfoController) = RequirementsCheckerImpl(
        auth, location, Bluetooth(app), EventsLoop("test-requirements", Priority.NORMAL).apply { startLoop() }
    )

    /**
     * Polls for up to 5 seconds, idling the main looper every 10 ms so posted work runs, then
     * asserts, so a timeout fails showing the last state.
     */
    private fun RequirementsChecker.await(expected: RequirementsChecker.State) {
        val end = System.currentTimeMillis() + 5_000
        while (state.get() != expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(expected, state.get())
    }

    private fun userConfig() = UserConfig(
        UserInfo("user", "Name", null, null, "Europe/Stockholm", null, "USD", emptyList(), null)
    )

    @Test
    fun followsLocationBluetoothAndSignInUntilEverythingIsGranted() {
        val location = LocationInfoController(app).apply { start() }
        val checker = checker(location)
        checker.await(Denied(listOf(FineLocationPermission, LocationEnabled, BluetoothEnabled, Authentication)))

        // the permission alone: location still off
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The controller re-reads the permission only when update is called here.
        location.update()
        checker.await(Denied(listOf(LocationEnabled, BluetoothEnabled, Authentication)))

        shadowOf(locationManager).setLocationEnabled(true)
        // No update call: the location switch change reaches the checker anyway, and
        // STATE_TURNING_ON counts as enabled, since Granted is expected next.
        setBluetooth(BluetoothAdapter.STATE_TURNING_ON)
        userConfigListener!!(userConfig())
        checker.await(Granted)

        // from Granted, one denial gives exactly that one
        setBluetooth(BluetoothAdapter.STATE_OFF)
        checker.await(Denied(listOf(BluetoothEnabled)))
    }

    @Test
    fun revokingThePermissionKeepsWhatIsKnownOfTheLocationSwitch() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setLocationEnabled(true)
        setBluetooth(BluetoothAdapter.STATE_ON)
        val location = LocationInfoController(app).apply { start() }
        val checker = checker(location)
        checker.await(Denied(listOf(Authentication)))

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        location.update()
        // Without the permission the switch is still known to be on, so only the permission and
        // sign-in are listed.
        checker.await(Denied(listOf(FineLocationPermission, Authentication)))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission back and switch off in one update: the list now names the switch instead of
        // the permission.
        shadowOf(locationManager).setLocationEnabled(false)
        location.update()
        checker.await(Denied(listOf(LocationEnabled, Authentication)))
    }
}
