/*
 * Checks the per-user shouldOpenInfoOnBoarding flag of the PaymentStorage registered under the tag
 * "Venmo" in ZettleGlobalContext. The flag starts true for the shared US user. It reads false
 * while signed out and for a newly registered GB user. A value set under one user is not seen by
 * the other. The finally block signs the GB user out and runs QrcRig.init and a forced sync, so
 * the shared user is signed in again.
 */
package com.zalsavel.android.qrc.storage

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.qrc.util.QrcRig
import com.zalsavel.android.sdk.core.context.KeyTag
import com.zalsavel.android.sdk.core.context.ZettleGlobalContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class VenmoQrcPaymentStorageTest {
    @Test
    fun `J17 the payment info opens by default for US users, and each user keeps their own choice`() {
        QrcRig.init()
        val storage = ZettleGlobalContext.get<PaymentStorage>(KeyTag(PaymentStorage::class.java, "Venmo"))
        assertTrue(storage.shouldOpenInfoOnBoarding)
        storage.shouldOpenInfoOnBoarding = false
        assertFalse(storage.shouldOpenInfoOnBoarding)

        val auth = ZettleAuth.instance
        auth.logout()
        // With nobody signed in, the flag reads false, even though the shared user's value was
        // just set.
        assertFalse(storage.shouldOpenInfoOnBoarding)
        // The new user has no features or payment types, which keeps it apart from the shared
        // user's organisation.
        val other = StandIns.signIn.registerUser(country = "GB", currency = "GBP", features = emptySet(), paymentTypes = emptyMap())
        var signedIn: Result<*>? = null
        // Signs in with a refresh token issued for the new user; the result is only awaited, not
        // checked.
        auth.login(TokenLoginSpec.builder().setRefreshToken(StandIns.signIn.refreshTokenFor(other)).build()) { signedIn = it }
        QrcRig.await { signedIn != null }
        try {
            assertFalse(storage.shouldOpenInfoOnBoarding)
            storage.shouldOpenInfoOnBoarding = true
            assertTrue(storage.shouldOpenInfoOnBoarding)
        } finally {
            auth.logout()
            // Signing the shared user back in and syncing its config brings back the choice stored
            // for it, which was false from above.
            QrcRig.init()
            QrcRig.changeUser { }
        }
        assertFalse(storage.shouldOpenInfoOnBoarding)
    }
}
