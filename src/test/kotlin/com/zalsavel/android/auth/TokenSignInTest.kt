/*
 * Tests refresh-token sign-in and logout. One test compares three channels: the state listener,
 * the state observer and the config listener. It checks login results, replay to late listeners,
 * the cleanup done by a synchronous logout, and the state sequence over two login and logout
 * rounds. A second test shows an unknown token is refused.
 */
package com.zalsavel.android.auth

import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.auth.authState
import com.zalsavel.android.commons.state.stateObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class TokenSignInTest : AuthRig() {

    @Test
    fun signsInWithARefreshTokenAndLogsOut() {
        val states = mutableListOf<AuthState>()
        val observed = mutableListOf<AuthState>()
        val configs = mutableListOf<UserConfig?>()
        auth.registerAuthStateUpdateListener { states += it }
        // Unlike the listener, the observer also gets the current state when added, so it sees
        // LoggedOut before LoggedIn.
        auth.authState.addObserver(stateObserver { observed += it })
        auth.registerUserConfigUpdateListener { configs += it }
        val user = signIn.registerUser(publicName = "Shop")

        val result = loginWithToken(user)
        StandIns.awaitMain { configs.isNotEmpty() }

        assertTrue(result is Result.Success)
        assertTrue(auth.isLoggedIn())
        assertTrue(auth.isNativeLogin())
        assertEquals("Shop", configs.single()!!.userInfo.publicName)
        assertEquals(listOf<AuthState>(AuthState.LoggedOut, AuthState.LoggedIn), observed)

        // A listener added after login gets the current config at once, so both lists match.
        val lateListener = mutableListOf<UserConfig?>()
        auth.registerUserConfigUpdateListener { lateListener += it }
        assertEquals(configs, lateListener)

        // logout takes effect at once: the config listener gets null, the refresh token is gone,
        // and getUserConfig fails with UnauthorizedException.
        auth.logout()
        assertFalse(auth.isLoggedIn())
        assertNull(configs.last())
        assertNull(auth.getRefreshTokenOrNull())
        assertTrue((auth.getUserConfig() as Result.Failure).throwable is UnauthorizedException)

        loginWithToken(user)
        // logoutAsync reports through its callback, which await waits for.
        await<Unit> { done -> auth.logoutAsync { done(Unit) } }
        assertFalse(auth.isLoggedIn())
        // The listener gets only changes, never the starting state: two full rounds give four
        // entries.
        assertEquals(listOf(AuthState.LoggedIn, AuthState.LoggedOut, AuthState.LoggedIn, AuthState.LoggedOut), states)
    }

    @Test
    fun unknownRefreshTokenIsRefused() {
        val result = await<Result<com.zalsavel.android.auth.model.AuthData>> { done ->
            auth.login(TokenLoginSpec.builder().setRefreshToken("nobody").build(), done)
        }

        assertTrue(result is Result.Failure)
        assertFalse(auth.isLoggedIn())
    }
}
