package com.zalsavel.android.auth

import android.app.Activity
import com.zalsavel.android.auth.model.AuthData
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import standin.SignInService
import standin.StandInServer
import standin.StandIns

/**
 * Runs ZettleAuth as ZettleAuth.init builds it, against the sign-in stand-in; the test plays the browser.
 */
abstract class AuthRig {
    val signIn = SignInService()
    val server = StandInServer().add(signIn).start()
    lateinit var auth: ZettleAuthImpl
    /**
     * Every instance from newAuth, including extra ones made inside a test, so stop waits on all
     * of them.
     */
    private val created = mutableListOf<ZettleAuthImpl>()
    // What other tests set up (the shared stand-ins) is put back afterwards.
    private val registered = HashMap(ServiceLocator.services)
    /**
     * Null when the property was unset. stop clears it in that case instead of setting it.
     */
    private val servicesUrl: String? = System.getProperty(SERVICES_URL)

    @Before
    fun startAuth() {
        // Set before the first instance is built in this test.
        System.setProperty(SERVICES_URL, server.url("/"))
        auth = newAuth()
    }

    @After
    fun stop() {
        // Lets the auth workers finish their requests (tasks run in order) before the server goes.
        created.forEach { a -> await<Unit> { done -> a.services.executor.execute(runnable = {}, onResult = done) } }
        if (servicesUrl == null) System.clearProperty(SERVICES_URL) else System.setProperty(SERVICES_URL, servicesUrl)
        // Clearing before putAll drops any services registered during the test, leaving exactly
        // the snapshot.
        ServiceLocator.services.clear()
        ServiceLocator.services.putAll(registered)
        // Last, so no queued auth request is still running against it.
        server.shutdown()
    }

    fun newAuth() = ZettleAuthImpl(
        ZettleAuthServices(
            ZettleAuth.Configuration.builder()
                .setContext(RuntimeEnvironment.getApplication())
                .setClientId("client-1")
                .setAppName("Test")
                .setRedirectUrl("zerotouch://login.callback")
                .build()
        )
    ).also { created += it }

    /**
     * NONE tells "not called yet" apart from a callback that delivered null. awaitMain runs the
     * main looper until the callback has stored something.
     */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var result: Any? = NONE
        call { result = it }
        StandIns.awaitMain { result !== NONE }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * The default argument registers a new user on every call.
     */
    fun loginWithToken(user: SignInService.StandInUser = signIn.registerUser()): Result<AuthData> =
        await { done -> auth.login(TokenLoginSpec.builder().setRefreshToken(signIn.refreshTokenFor(user)).build(), done) }

    /**
     * A plain set-up Activity, used as the caller that starts browser sign-in.
     */
    fun callingActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private object NONE

    private companion object {
        const val SERVICES_URL = "zalsavel.services.url"
    }
}
