package com.zalsavel.android.auth

import com.zalsavel.android.auth.model.AmountLimits
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.auth.model.PaymentType
import com.zalsavel.android.auth.model.UserConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.SignInService
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class ServicesTest : AuthRig() {

    @Test
    fun looksUpServicesAndClientInfo() {
        // Before any login, a lookup fails instead of returning URLs.
        assertTrue(auth.getServiceUrls("qrc") is Result.Failure)
        loginWithToken()

        assertEquals(listOf(server.url("/qrc")), auth.getServiceUrls("qrc").getOrNull()!!.urls)
        assertEquals(listOf(server.url("/readers")), await { done -> auth.getServiceUrlsAsync("readers", done) }.getOrNull()!!.urls)
        assertTrue(auth.getServiceUrls("nothing") is Result.Failure)
        assertEquals("client-1", auth.clientInfo.clientId)
        // Two instances report the same device id.
        assertEquals(auth.clientInfo.uniqueDeviceId, newAuth().clientInfo.uniqueDeviceId)
    }

    @Test
    fun syncsTheUserConfig() {
        val user = signIn.registerUser(
            country = "US",
            features = setOf("VENMO_QRC_INSTORE"),
            paymentTypes = mapOf("VENMO" to SignInService.PaymentTypeSetup(false, mapOf("USD" to (100L to null)))),
        )
        val configs = mutableListOf<UserConfig?>()
        auth.registerUserConfigUpdateListener { configs += it }
        loginWithToken(user)
        // The config listener fires after login; the test waits for it before reading.
        StandIns.awaitMain { configs.isNotEmpty() }

        val info = auth.getUserConfig().getOrNull()!!.userInfo
        assertEquals(user.organizationUUID, info.organizationUUID)
        assertEquals(CountryId.US, info.countryId)
        assertEquals(listOf("VENMO_QRC_INSTORE"), info.features.toList())
        val venmo = info.organizationSettings!!.paymentTypes.getValue(PaymentType.VENMO)
        assertFalse(venmo.checkoutEnabled)
        assertEquals(AmountLimits(100L, null), venmo.limits["USD"])

        // Only the server copy changes; the client sees it after the next sync.
        signIn.updateOrganization(user.organizationUUID) { it.paymentTypes.getValue("VENMO").checkoutEnabled = true }
        auth.initSync()
        // initSync fetches the changed settings and notifies a second time.
        StandIns.awaitMain { configs.size == 2 }
        assertTrue(configs.last()!!.userInfo.organizationSettings!!.paymentTypes.getValue(PaymentType.VENMO).checkoutEnabled)

        // A second initSync and a non-forced sync return the same config, and the count stays at
        // 2.
        auth.initSync()
        val synced = await { done -> auth.syncUserConfig(done, force = false) }
        assertEquals(configs.last(), synced.getOrNull())
        assertEquals(2, configs.size)
    }
}
