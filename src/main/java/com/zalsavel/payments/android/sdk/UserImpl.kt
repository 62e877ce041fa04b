/*
 * Implements the SDK user on top of ZettleAuth. The login, elevate, hasScopes and logout calls
 * post their work to the events loop. The auth and user-config states of ZettleAuth are observed
 * on that same loop, and each auth snapshot is folded into the exposed state. Browser and
 * refresh-token logins report started and success events to the analytics reporter, and elevation
 * reports verify events. Elevation logs in first when needed by putting an ElevateResultHandler
 * behind login, so both steps use one toolbar color.
 */
package com.zalsavel.payments.android.sdk

import android.app.Activity
import android.content.res.TypedArray
import android.graphics.Color
import com.zalsavel.android.auth.OAuthBrowserLoginSpec
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.VerifySpec
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.model.UserInfo
import com.zalsavel.android.commons.auth.authState
import com.zalsavel.android.commons.auth.userConfigState
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.sdk.core.auth.AuthenticationManager
import com.zalsavel.payments.android.readers.core.network.extensions.toAuthScopes
import com.zalsavel.payments.android.sdk.analytics.AuthAnalyticsReporter

class UserImpl(
    internal val auth: ZettleAuth,
    private val loop: EventsLoop,
    private val reporter: AuthAnalyticsReporter
) : User, AuthenticationManager {

    override val isLoggedIn: Boolean
        get() = auth.isLoggedIn()

    /**
     * Starts as Initial until the first auth snapshot arrives, then each snapshot is applied
     * through AuthStateUpdate.
     */
    internal val _state = MutableState.create<User.AuthState>(initial = User.AuthState.Initial)
    override val state: State<User.AuthState> = _state

    private val userConfigObserver: StateObserver<UserConfig> = UserConfigStateObserver(this)
    private val authStateObserver = object : StateObserver<com.zalsavel.android.auth.AuthState> {
        override fun onNext(snapshot: com.zalsavel.android.auth.AuthState) {
            _state.update(AuthStateUpdate(snapshot))
        }
    }

    /**
     * Browser login always requests the Payment scopes, whatever scope a later elevation asks for.
     */
    private fun defaultLoginSpec(activity: Activity, toolbarColor: Int): OAuthBrowserLoginSpec = OAuthBrowserLoginSpec.builder()
        .setActivity(activity)
        .setToolbarColor(toolbarColor)
        .addScopes(*Scope.Payment.toAuthScopes())
        .build()

    /**
     * A null imageUrlTemplate gives an Info without a profile image; the other fields are copied
     * across unchanged.
     */
    internal fun toInfo(userInfo: UserInfo): User.Info = UserInfoImpl(
        userInfo.userUUID,
        userInfo.publicName,
        userInfo.imageUrlTemplate?.let { ProfileImageUrlImpl(it) },
        userInfo.organizationUUID,
        userInfo.timeZoneId,
        userInfo.countryId,
        userInfo.currency
    )

    /**
     * This block runs after the observer properties above are initialized, because Kotlin runs
     * initializers in declaration order; placed earlier, it would register null observers.
     */
    init {
        auth.authState.addObserver(
            observer = authStateObserver,
            loop = loop
        )
        auth.userConfigState.addObserver(
            observer = userConfigObserver,
            loop = loop
        )
    }

    /**
     * The refresh-token login hands its result to onLoginResult, which does nothing with it.
     */
    override fun login(refreshToken: String) = loop.post {
        login(refreshToken, this::onLoginResult)
    }

    override fun login(activity: Activity) = loop.post {
        login(activity, toToolbarColor(activity), this::onLoginResult)
    }

    /**
     * A null toolbarColor falls back to the theme's colorBackground.
     */
    override fun login(activity: Activity, toolbarColor: Int?) = loop.post {
        login(activity, toolbarColor ?: toToolbarColor(activity), this::onLoginResult)
    }

    @Suppress("UNUSED_PARAMETER")
    // ignore login result by default
    internal fun onLoginResult(data: Result<AuthData>) {
    }

    override fun login(activity: Activity, onResult: (Result<AuthData>) -> Unit) {
        loop.post {
            login(activity, toToolbarColor(activity), onResult)
        }
    }

    /**
     * The color is resolved once here, so the login screen and the verify screen share it.
     */
    override fun elevate(activity: Activity, scope: Scope, onResult: (Result<AuthData>) -> Unit) = loop.post {
        val toolbarColor = toToolbarColor(activity)
        // Logs in first when needed, then elevates with the same toolbar color
        if (auth.isLoggedIn()) {
            elevate(activity, scope, toolbarColor, onResult)
        } else {
            login(activity, toolbarColor, ElevateResultHandler(this, activity, scope, toolbarColor, onResult))
        }
    }

    override fun hasScopes(scope: Scope, onResult: (Boolean) -> Unit) = loop.post {
        // Scopes count as granted only when ZettleAuth returns a non-null access token covering
        // all of them.
        val hasScopes = auth.getAccessTokenOrNull(*scope.toAuthScopes()) != null
        onResult(hasScopes)
    }

    override fun logout() = loop.post {
        auth.logout()
    }

    /**
     * Resolves android:colorBackground from the activity theme, for example a dark theme's
     * background color. A null theme, or an attribute that does not resolve, yields Color.WHITE.
     */
    internal fun toToolbarColor(activity: Activity): Int {
        val array: TypedArray? = activity.theme?.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground))
        // When the theme's colorBackground cannot be resolved, Color.WHITE is used as default toolbar color
        val color = try {
            array?.getColor(0, Color.WHITE)
        } finally {
            // The TypedArray is recycled even when getColor throws.
            array?.recycle()
        }
        return color ?: Color.WHITE
    }

    /**
     * Reports verify started before building the spec. On success, the callback runs first and
     * reportVerifySuccess runs after it. An exception from the callback propagates before the
     * success is reported.
     */
    internal fun elevate(activity: Activity, scope: Scope, toolbarColor: Int, callback: (Result<AuthData>) -> Unit) {
        reporter.reportVerifyStarted()
        val spec = VerifySpec.builder()
            .setActivity(activity)
            .setToolbarColor(toolbarColor)
            .addScopes(*scope.toAuthScopes())
            .build()
        auth.verify(spec) { result ->
            callback.invoke(result)
            try {
                when (result) {
                    is Result.Success -> reporter.reportVerifySuccess()
                    is Result.Failure -> Unit
                }
            } catch (e: Exception) {
                Result.Failure(throwable = e)
            }
        }
    }

    /**
     * Reports auth started, then logs in through the browser. The callback sees the result before
     * reportAuthSuccess runs.
     */
    internal fun login(activity: Activity, toolbarColor: Int, callback: (Result<AuthData>) -> Unit) {
        reporter.reportAuthStarted()
        auth.login(
            loginSpec = defaultLoginSpec(activity, toolbarColor),
            onResult = { result ->
                callback.invoke(result)
                try {
                    when (result) {
                        is Result.Success -> reporter.reportAuthSuccess()
                        is Result.Failure -> Unit
                    }
                } catch (e: Exception) {
                    Result.Failure(throwable = e)
                }
            }
        )
    }

    /**
     * Same flow as the browser login, but it authenticates with a refresh token and opens no
     * activity.
     */
    private fun login(refreshToken: String, callback: (Result<AuthData>) -> Unit) {
        reporter.reportAuthStarted()
        auth.login(
            loginSpec = tokenLoginSpec(refreshToken),
            onResult = { result ->
                callback.invoke(result)
                try {
                    when (result) {
                        is Result.Success -> reporter.reportAuthSuccess()
                        is Result.Failure -> Unit
                    }
                } catch (e: Exception) {
                    Result.Failure(throwable = e)
                }
            }
        )
    }

    private fun tokenLoginSpec(refreshToken: String): TokenLoginSpec =
            TokenLoginSpec.builder()
                .setRefreshToken(refreshToken)
                .build()
}
