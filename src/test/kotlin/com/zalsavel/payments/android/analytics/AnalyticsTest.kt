/*
 * Signs a user in and builds Analytics with a Gdp adapter fed by the user config state and app
 * info, using a zero interval. It dispatches one event with a random scannerId, then searches the
 * events StandIns.analytics has received for that id. The test checks the action plus the user
 * UUID and device id attached to the event.
 */
package com.zalsavel.payments.android.analytics

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.auth.userConfigState
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.create
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    @Test
    fun aDispatchedEventReachesTheCollectorWithUserAndApp() {
        val app = RuntimeEnvironment.getApplication()
        val user = StandIns.signedIn(app)
        val auth = ZettleAuth.instance
        // The adapter is built only after userConfigState.get() stops throwing, so a user config
        // exists when the event is sent.
        StandIns.awaitMain { runCatching { auth.userConfigState.get() }.isSuccess }
        val analytics = Analytics.Builder(app)
            .adapter(Gdp.Adapter.create(auth.userConfigState, AppInfo.create(app, auth.clientInfo.uniqueDeviceId)))
            .interval(0, TimeUnit.HOURS)
            .build()
        // Runs main-looper work posted while building before the event is dispatched.
        shadowOf(Looper.getMainLooper()).idle()

        // A random id singles this event out from any others already received.
        val scannerId = UUID.randomUUID().toString()
        analytics.dispatch(Gdp.Event("Peripherals", "BarcodeScanner", "Background", "Scanned", JSONObject().put("scannerId", scannerId)))

        var received: JSONObject? = null
        StandIns.awaitMain {
            received = StandIns.analytics.events.firstOrNull { it.getJSONObject("properties").optString("scannerId") == scannerId }
            received != null
        }
        val event = received!!
        assertEquals("Scanned", event.getString("action"))
        assertEquals(user.userUUID.toString(), event.getJSONObject("user").getString("userUuid"))
        assertEquals(auth.clientInfo.uniqueDeviceId, event.getJSONObject("app").getString("deviceId"))
    }
}
