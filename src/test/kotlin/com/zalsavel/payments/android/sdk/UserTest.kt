/*
 * Tests the User from ZalsaVelSDK against the StandIns sign-in service, starting each test logged
 * out; hasScopes turns the callback answer into a value. A refresh-token login shows the account's
 * public name and only the token's scopes. elevate adds Refund through a browser round trip and
 * keeps Payment, and a browser login signs in. Elevating while logged out signs in first, then
 * verifies, and gives one result. A UserImpl over a delegate whose verify throws must report that
 * failure to the callback.
 */
package com.zalsavel.payments.android.sdk

import android.app.Activity
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.VerifySpec
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.thread.Priority
import com.zalsavel.payments.android.sdk.analytics.AuthAnalyticsReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class UserTest {
    private lateinit var user: User

    /**
     * Initialises the SDK, logs out and waits for LoggedOut, so no session carries over between
     * tests.
     */
    @Before
    fun signedOut() {
        StandIns.start()
        ZalsaVelSDK.Instance.init(RuntimeEnvironment.getApplication(), StandIns.CLIENT_ID, StandIns.REDIRECT_URL)
        user = ZalsaVelSDK.Instance.user
        user.logout()
        StandIns.awaitMain { user.state.get() == User.AuthState.LoggedOut }
    }

    /**
     * Blocks on StandIns.awaitMain until the callback has set a value, then returns it.
     */
    private fun hasScopes(scope: Scope): Boolean? {
        var has: Boolean? = null
        user.hasScopes(scope) { has = it }
        StandIns.awaitMain { has != null }
        return has
    }

    @Test
    fun tokenLoginShowsTheUserUntilLogoutAndElevateKeepsItsScopes() {
        assertEquals(false, hasScopes(Scope.Payment))
        // A new account (the browser's from now on) that consented only through the token it handed over.
        val merchant = StandIns.signIn.registerUser(publicName = "Token Merchant")
        // The token grants user info and payment read and write but no refund, so Payment is true
        // and Refund false below.
        user.login(StandIns.signIn.refreshTokenFor(merchant, setOf("READ:USERINFO", "READ:PAYMENT", "WRITE:PAYMENT")))
        StandIns.awaitMain { user.state.get() is User.AuthState.LoggedIn }

        assertEquals("Token Merchant", (user.state.get() as User.AuthState.LoggedIn).info.publicName)
        assertEquals(listOf(true, false), listOf(hasScopes(Scope.Payment), hasScopes(Scope.Refund)))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var elevated: Result<AuthData>? = null
        // Elevation to Refund goes through the browser; StandIns.browse completes it for this
        // activity.
        user.elevate(activity, Scope.Refund) { elevated = it }
        StandIns.browse(activity)
        StandIns.awaitMain { elevated != null }
        assertTrue(elevated is Result.Success)
        assertEquals(listOf(true, true), listOf(hasScopes(Scope.Payment), hasScopes(Scope.Refund)))
        user.logout()
        StandIns.awaitMain { user.state.get() == User.AuthState.LoggedOut }
    }

    @Test
    fun browserLoginSignsIn() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        user.login(activity, null)
        StandIns.browse(activity)

        StandIns.awaitMain { user.state.get() is User.AuthState.LoggedIn }
    }

    @Test
    fun elevateWhenSignedOutSignsInThenVerifies() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = mutableListOf<Result<AuthData>>()
        // Two browse rounds: the first signs in, the second completes the Refund verify; results
        // must then hold a single Success.
        user.elevate(activity, Scope.Refund) { results += it }
        StandIns.browse(activity)
        StandIns.awaitMain { user.isLoggedIn }
        StandIns.browse(activity)
        StandIns.awaitMain { results.isNotEmpty() }

        assertTrue(results.single() is Result.Success)
        assertEquals(true, hasScopes(Scope.Refund))
    }

    @Test
    fun elevateWhenSignedOutFailsIfTheVerifyCannotStart() {
        // Delegates every ZettleAuth call to the real instance except verify, which throws.
        val broken = object : ZettleAuth by ZettleAuth.instance {
            override fun verify(verifySpec: VerifySpec, onResult: (Result<AuthData>) -> Unit) = throw IllegalStateException()
        }
        // Reporter methods do nothing, so reporting plays no part in the result.
        val silent = object : AuthAnalyticsReporter {
            override fun reportAuthStarted() = Unit
            override fun reportAuthSuccess() = Unit
            override fun reportVerifyStarted() = Unit
            override fun reportVerifySuccess() = Unit
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = mutableListOf<Result<AuthData>>()
        // The browse still completes sign-in; the throwing verify must then reach the callback as
        // one Failure holding the IllegalStateException.
        UserImpl(broken, EventsLoop("user", Priority.NORMAL).apply { startLoop() }, silent).elevate(activity, Scope.Refund) { results += it }
        StandIns.browse(activity)
        StandIns.awaitMain { results.isNotEmpty() }

        assertTrue((results.single() as Result.Failure).throwable is IllegalStateException)
    }
}
