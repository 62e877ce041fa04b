/*
 * Tests access tokens issued for a user's granted scopes. A non-exact request can reuse any token
 * that covers the scope, while exact = true gives its own token, which is reused when asked again.
 * Scopes never granted give null, both synchronously and asynchronously. The file also covers
 * one-time tokens, refresh with a short token lifetime, and a revoked refresh token, which logs
 * the user out.
 */
package com.zalsavel.android.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class TokensTest : AuthRig() {

    @Test
    fun issuesTokensForTheGrantedScopes() {
        val user = signIn.registerUser(scopes = setOf("READ:PAYMENT", "WRITE:PAYMENT", "WRITE:REFUND"))
        loginWithToken(user)

        // Without exact, one token covering all granted scopes answers, so the WRITE:REFUND lookup
        // below gets the same token.
        val any = auth.getAccessTokenOrNull("READ:PAYMENT")!!
        val exact = auth.getAccessTokenOrNull("READ:PAYMENT", exact = true)!!

        assertEquals(any, auth.getAccessTokenOrNull("WRITE:REFUND"))
        assertNotEquals(any, exact)
        assertEquals(exact, auth.getAccessTokenOrNull("READ:PAYMENT", exact = true))
        assertNotNull(signIn.userOf("Bearer $exact", "READ:PAYMENT"))
        assertNull(signIn.userOf("Bearer $exact", "WRITE:REFUND"))
        assertNull(auth.getAccessTokenOrNull("READ:USERINFO"))
        assertNull(await { done -> auth.getAccessTokenOrNullAsync(arrayOf("READ:USERINFO"), onComplete = done) })

        val oneTime = auth.getOneTimeToken()
        assertTrue(oneTime is Result.Success)
        assertNotEquals(any, oneTime.getOrNull())
        // Only the lengths are compared.
        assertEquals(signIn.refreshTokenFor(user).length, auth.getRefreshTokenOrNull()!!.length)
    }

    @Test
    fun refreshesTokensThatExpire() {
        // With a 30-second lifetime, two calls in a row give different tokens, so each call here
        // gets a fresh one.
        signIn.accessTokenLifetimeSeconds = 30
        loginWithToken()

        val first = auth.getAccessTokenOrNull()!!
        val second = auth.getAccessTokenOrNull()!!
        val refreshed = await { done -> auth.refreshAccessTokenAsync(done) }

        assertNotEquals(first, second)
        assertNotNull(signIn.userOf("Bearer $second"))
        assertTrue(refreshed.getOrNull()!!.expiresAt > System.currentTimeMillis())
        // The refreshed data carries the refresh token the instance now holds.
        assertEquals(auth.getRefreshTokenOrNull(), refreshed.getOrNull()!!.refreshToken)
    }

    @Test
    fun refusedRefreshTokenLogsOut() {
        signIn.accessTokenLifetimeSeconds = 30
        loginWithToken()
        val states = mutableListOf<AuthState>()
        auth.registerAuthStateUpdateListener { states += it }

        // Revoking on the server makes the next refresh fail, which logs the user out: a single
        // LoggedOut state and no access token.
        signIn.revoke(auth.getRefreshTokenOrNull()!!)
        val result = auth.refreshAccessToken()
        StandIns.awaitMain { states.isNotEmpty() }

        assertTrue(result is Result.Failure)
        assertFalse(auth.isLoggedIn())
        assertEquals(listOf<AuthState>(AuthState.LoggedOut), states)
        assertNull(auth.getAccessTokenOrNull())
    }
}
