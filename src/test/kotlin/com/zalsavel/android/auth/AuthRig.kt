package com.zalsavel.android.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.zalsavel.android.auth.model.AuthData
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.SignInService
import standin.StandInServer

/**
 * Runs ZettleAuth as ZettleAuth.init builds it, against the sign-in stand-in; the test plays the browser.
 */
abstract class AuthRig {
    val signIn = SignInService()
    val server = StandInServer().add(signIn).start()
    lateinit var auth: ZettleAuthImpl
    private val created = mutableListOf<ZettleAuthImpl>()
    // What other tests set up (the shared stand-ins) is put back afterwards.
    private val registered = HashMap(ServiceLocator.services)
    private val servicesUrl: String? = System.getProperty(SERVICES_URL)

    @Before
    fun startAuth() {
        System.setProperty(SERVICES_URL, server.url("/"))
        auth = newAuth()
    }

    @After
    fun stop() {
        // Lets the auth workers finish their requests (tasks run in order) before the server goes.
        created.forEach { a -> await<Unit> { done -> a.services.executor.execute(runnable = {}, onResult = done) } }
        if (servicesUrl == null) System.clearProperty(SERVICES_URL) else System.setProperty(SERVICES_URL, servicesUrl)
        ServiceLocator.services.clear()
        ServiceLocator.services.putAll(registered)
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

    /** Idles the main looper until [done] holds (work runs on the auth worker meanwhile). */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var result: Any? = NONE
        call { result = it }
        waitUntil { result !== NONE }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    fun loginWithToken(user: SignInService.StandInUser = signIn.registerUser()): Result<AuthData> =
        await { done -> auth.login(TokenLoginSpec.builder().setRefreshToken(signIn.refreshTokenFor(user)).build(), done) }

    fun callingActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The OAuthActivity the SDK started from [caller], resumed: it has opened the browser. */
    internal fun openOAuthActivity(caller: Activity): ActivityController<OAuthActivity> {
        var started: Intent? = null
        waitUntil { shadowOf(caller).nextStartedActivity?.also { started = it } != null }
        return Robolectric.buildActivity(OAuthActivity::class.java, started).setup()
    }

    /** The browser: opens the URL OAuthActivity launched at the stand-in and brings the redirect back. */
    internal fun browse(controller: ActivityController<OAuthActivity>) {
        val opened = shadowOf(controller.get()).nextStartedActivity
        val client = OkHttpClient.Builder().followRedirects(false).build()
        val location = client.newCall(Request.Builder().url(opened.data.toString()).build()).execute()
            .use { it.header("Location")!! }
        controller.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location))).resume()
    }

    private object NONE

    private companion object {
        const val SERVICES_URL = "zalsavel.services.url"
    }
}
