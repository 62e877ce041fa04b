package standin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.zalsavel.android.auth.OAuthActivity
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.ZettleAuth
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The stand-in server with every route, started once per test JVM, and the process-wide sign-in that the tests share
 * (ZettleAuth is initialized once per process, with the app's own client id and redirect URL).
 */
object StandIns {
    const val CLIENT_ID = "YOUR_ZETTLE_CLIENT_ID"
    const val REDIRECT_URL = "zerotouch://login.callback"

    val signIn = SignInService()
    val analytics = AnalyticsCollector()
    val qrc = QrcBackend(signIn)
    val readers = ReadersService()
    val server: StandInServer = StandInServer().add(analytics).add(qrc).add(readers).add(signIn).start()

    /** The user [signedIn] signs in. */
    val user: SignInService.StandInUser = signIn.registerUser(
        features = setOf("VENMO_QRC_INSTORE"),
        paymentTypes = mapOf("VENMO" to SignInService.PaymentTypeSetup(false, mapOf("USD" to (1L to 100000L))))
    )

    /** Points the SDK at the stand-ins (again, should another test have pointed it elsewhere). */
    fun start() = System.setProperty("zalsavel.services.url", server.url("/"))

    /** Initializes ZettleAuth once and signs [user] in with a refresh token (whoever was signed in before). */
    fun signedIn(context: Context): SignInService.StandInUser {
        start()
        ZettleAuth.init(
            ZettleAuth.Configuration.builder().setContext(context.applicationContext).setClientId(CLIENT_ID)
                .setAppName("GoZeroTouch").setRedirectUrl(REDIRECT_URL).build()
        )
        val auth = ZettleAuth.instance
        auth.logout()
        var result: Result<*>? = null
        auth.login(TokenLoginSpec.builder().setRefreshToken(signIn.refreshTokenFor(user)).build()) { result = it }
        awaitMain { result != null }
        check(result is Result.Success) { "sign-in failed: $result" }
        return user
    }

    /** Runs the main looper until [done] holds ([seconds] at most). */
    fun awaitMain(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The OAuthActivity the sign-in [caller] started, resumed: it has opened the browser. */
    internal fun openOAuth(caller: Activity): ActivityController<OAuthActivity> {
        var started: Intent? = null
        awaitMain { shadowOf(caller).nextStartedActivity?.also { started = it } != null }
        return Robolectric.buildActivity(OAuthActivity::class.java, started).setup()
    }

    /** Plays the browser: opens the page [oauth] launched at the stand-in and brings the redirect back. */
    internal fun browse(oauth: ActivityController<OAuthActivity>) {
        val page = shadowOf(oauth.get()).nextStartedActivity.data.toString()
        val location = OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(page).build())
            .execute().use { it.header("Location")!! }
        oauth.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location))).resume()
    }

    /** Plays the browser for the sign-in [caller] started. */
    fun browse(caller: Activity) = browse(openOAuth(caller))
}
