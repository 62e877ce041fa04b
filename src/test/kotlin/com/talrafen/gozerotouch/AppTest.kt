/*
 * Robolectric tests of app startup and the JS-called sign-in. Each test calls StandIns.start() and
 * logs out any existing session, drives the bridge through JsHost, then checks the SDK user state.
 * settle waits a fixed second and then on the main thread, for work that gives no completion
 * signal.
 */
package com.talrafen.gozerotouch

import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.payments.android.sdk.User
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Before
    fun signedOut() {
        StandIns.start()
        // Getting the instance is wrapped in runCatching, so a failure there skips the logout
        // instead of failing setup.
        runCatching { ZettleAuth.instance }.getOrNull()?.logout()
    }

    /** Time for work the app does not report back to JS (sign-in in the background). */
    private fun settle() {
        Thread.sleep(1000)
        StandIns.awaitMain { true }
    }

    @Test
    fun startsFromTheManifestWithZettleManagerReachable() {
        val host = JsHost()

        assertSame(host.app, MainApplication.getAppContext())
        assertEquals("ZettleManager", host.module.name)
        // The main activity must also be the React context's current activity.
        assertSame(host.main.get(), host.app.reactNativeHost.reactInstanceManager.currentReactContext!!.currentActivity)
    }

    @Test
    fun initializeSignsInWithTheRefreshTokenOnlyOnce() {
        val host = JsHost()
        host.call("initializeZettleWithAccessToken", "access", StandIns.signIn.refreshTokenFor(StandIns.user), 3600)
        val user = ZalsaVelSDK.Instance.user
        StandIns.awaitMain { user.state.get() is User.AuthState.LoggedIn }
        val info = (user.state.get() as User.AuthState.LoggedIn).info
        assertEquals(StandIns.user.userUUID.toString(), info.userUUID)
        assertEquals(StandIns.user.organizationUUID, info.organizationUUID)
        assertEquals("USD", info.currency)

        // A second initialize with another user's refresh token must leave the first user's info
        // unchanged; this is the "only once" in the test's name.
        val other = StandIns.signIn.registerUser(publicName = "Other Merchant")
        host.call("initializeZettleWithAccessToken", "access", StandIns.signIn.refreshTokenFor(other), 3600)
        settle()

        assertEquals(info, (user.state.get() as User.AuthState.LoggedIn).info)
    }

    @Test
    fun refusedRefreshTokenLeavesTheUserSignedOut() {
        // A refresh token that sign-in refuses must leave no session in either ZettleAuth or the
        // SDK user.
        JsHost().call("initializeZettleWithAccessToken", "access", "refused-token", 3600)
        settle()

        assertFalse(ZettleAuth.instance.isLoggedIn())
        assertEquals(User.AuthState.LoggedOut, ZalsaVelSDK.Instance.user.state.get())
    }
}
