package com.zalsavel.android.auth

import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CancellationException
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class BrowserSignInTest : AuthRig() {

    /**
     * The result comes from a later callback, so a getter is returned along with the opened OAuth
     * activity.
     */
    private fun browserLogin(vararg scopes: String): Pair<() -> Result<AuthData>?, org.robolectric.android.controller.ActivityController<OAuthActivity>> {
        val caller = callingActivity()
        var result: Result<AuthData>? = null
        auth.login(OAuthBrowserLoginSpec.builder().setActivity(caller).addScopes(*scopes).build()) { result = it }
        return { result } to StandIns.openOAuth(caller)
    }

    @Test
    fun signsInThroughTheBrowserAndVerifiesMoreScopes() {
        signIn.registerUser()
        val states = mutableListOf<AuthState>()
        auth.registerAuthStateUpdateListener { states += it }

        val (result, oauth) = browserLogin("READ:PAYMENT", "WRITE:PAYMENT")
        StandIns.browse(oauth)
        StandIns.awaitMain { result() != null }

        assertTrue(result() is Result.Success)
        assertTrue(oauth.get().isFinishing)
        assertTrue(auth.isLoggedIn())
        assertFalse(auth.isNativeLogin())
        assertEquals(listOf<AuthState>(AuthState.LoggedIn), states)
        // exact = true finds the token for exactly the two scopes asked for. WRITE:REFUND has not
        // been granted yet, so it gives null.
        assertNotNull(auth.getAccessTokenOrNull("READ:PAYMENT", "WRITE:PAYMENT", exact = true))
        assertNull(auth.getAccessTokenOrNull("WRITE:REFUND"))

        val caller = callingActivity()
        var verified: Result<AuthData>? = null
        // verify goes through the browser again to add WRITE:REFUND.
        auth.verify(VerifySpec.builder().setActivity(caller).addScopes("WRITE:REFUND").build()) { verified = it }
        StandIns.browse(StandIns.openOAuth(caller))
        StandIns.awaitMain { verified != null }

        assertTrue(verified is Result.Success)
        assertNotNull(auth.getAccessTokenOrNull("WRITE:REFUND", "READ:PAYMENT"))
        // Adding a scope emits no new state; the list still holds one LoggedIn.
        assertEquals(listOf<AuthState>(AuthState.LoggedIn), states)
    }

    @Test
    fun comingBackWithoutFinishingCancels() {
        signIn.registerUser()
        val (result, oauth) = browserLogin("READ:PAYMENT")

        // Resuming the OAuth screen with no redirect counts as coming back: it finishes with a
        // CancellationException and nobody is signed in.
        oauth.pause().resume()
        StandIns.awaitMain { result() != null }

        assertTrue((result() as Result.Failure).throwable is CancellationException)
        assertTrue(oauth.get().isFinishing)
        assertFalse(auth.isLoggedIn())
    }

    @Test
    fun refusedSignInAndRedirectWithoutTaskAreReported() {
        // The user has only READ:PAYMENT, so asking for WRITE:REFUND fails.
        signIn.registerUser(scopes = setOf("READ:PAYMENT"))
        val (result, oauth) = browserLogin("WRITE:REFUND")
        StandIns.browse(oauth)
        StandIns.awaitMain { result() != null }
        assertTrue(result() is Result.Failure)
        assertFalse(auth.isLoggedIn())

        // A redirect whose task is gone (e.g. the process was restarted) still signs in.
        val (_, again) = browserLogin("READ:PAYMENT")
        // Built after the second login started, this instance has no record of that task, so its
        // result arrives only through the restored-task listener.
        val fresh = newAuth()
        val restored = mutableListOf<RestoredAuthTaskResultInfo>()
        fresh.registerRestoredAuthTaskResultListener { restored += it }
        val dropped: (RestoredAuthTaskResultInfo) -> Unit = { restored += it }
        // Registered and then removed. single() would fail if it had also fired.
        fresh.registerRestoredAuthTaskResultListener(dropped)
        fresh.unregisterRestoredAuthTaskResultListener(dropped)
        StandIns.browse(again)
        StandIns.awaitMain { restored.isNotEmpty() }
        assertTrue(restored.single().result is Result.Success)
        assertTrue(fresh.isLoggedIn())
    }
}
