package com.zalsavel.android.auth

import android.content.Context

import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.httpClient

import java.util.Locale

interface ZettleAuth {
    class Configuration(
        val context: Context,
        val clientId: String,
        val appName: String,
        val redirectUrl: String,
        val isDebug: Boolean,
        val autoInitSync: Boolean,
        val appLocale: Locale,
        val httpClient: HttpClient,
    ) {
        /**
         * Each setter returns this Builder so calls can be chained; the properties can also be
         * assigned directly.
         */
        class Builder {
            var context: Context? = null
            var clientId: String? = null
            var appName: String? = null
            var redirectUrl: String? = null
            /**
             * The default locale is read when the Builder is created, not when build is called, so
             * a later change to the default is not picked up unless setAppLocale is used.
             */
            var appLocale: Locale = Locale.getDefault()
            var debug: Boolean = false
            var autoInitSync = true
            /**
             * A default client is created for every Builder, even when setHttpClient later
             * replaces it.
             */
            var httpClient: HttpClient = httpClient {}

            fun setContext(context: Context): Builder = apply {
                this.context = context
            }
            fun setClientId(clientId: String): Builder = apply {
                this.clientId = clientId
            }
            fun setAppName(appName: String): Builder = apply {
                this.appName = appName
            }
            fun setRedirectUrl(redirectUrl: String): Builder = apply {
                this.redirectUrl = redirectUrl
            }
            fun setAppLocale(appLocale: Locale): Builder = apply {
                this.appLocale = appLocale
            }
            fun setDebug(debug: Boolean): Builder = apply {
                this.debug = debug
            }
            fun setAutoInitSync(autoInitSync: Boolean): Builder = apply {
                this.autoInitSync = autoInitSync
            }
            fun setHttpClient(httpClient: HttpClient): Builder = apply {
                this.httpClient = httpClient
            }

            /**
             * Context, clientId, appName and redirectUrl must be set before building. They are
             * checked in that order, and the first missing one raises IllegalArgumentException.
             * Only null is rejected, so empty strings pass through unchanged.
             */
            fun build(): Configuration {
                val context = this.context ?: throw (IllegalArgumentException("context must not be null"))
                val clientId = this.clientId ?: throw (IllegalArgumentException("clientId must not be null"))
                val appName = this.appName ?: throw (IllegalArgumentException("appName must not be null"))
                val redirectUrl = this.redirectUrl ?: throw (IllegalArgumentException("redirectUrl must not be null"))
                return Configuration(
                    context,
                    clientId,
                    appName,
                    redirectUrl,
                    debug,
                    autoInitSync,
                    appLocale,
                    httpClient,
                )
            }
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        /**
         * The getter below reads this field without taking the lock, so it is volatile to make the
         * instance written inside the synchronized init visible to other threads.
         */
        @Volatile
        private var _instance: ZettleAuth? = null

        /**
         * Throws IllegalStateException on every access until init has completed once.
         */
        val instance: ZettleAuth
            get() = _instance
                ?: throw(IllegalStateException("Not initialized yet, call init() before accessing instance"))

        /**
         * Initializes this class according to the given [configuration].
         */
        @Synchronized
        fun init(configuration: Configuration) {
            // Only the first call builds an instance. Later calls return without effect, so a
            // different configuration passed afterwards is ignored rather than replacing the
            // active one.
            if (_instance == null) {
                val services = ZettleAuthServices(configuration)
                _instance = ZettleAuthImpl(services)
            }
        }
    }

    /**
     * Return true if there is an active user logged in.
     */
    fun isLoggedIn(): Boolean

    /**
     * Return true if the active user was logged in via as.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun isLoggedInAs(): Boolean = false

    /**
     * Performs a login as described by a [LoginSpec]: a browser OAuth sign-in or a refresh token.
     * @param loginSpec The LoginSpec that defines what user to login and how
     * @param onResult Completion handler receiving the login result as an [AuthData] object
     */
    fun login(
        loginSpec: LoginSpec,
        onResult: (Result<AuthData>) -> Unit,
    )

    /**
     * Performs a login described by the [VerifySpec].
     * @param onResult Completion handler receiving the login result as an [AuthData] object
     */
    fun verify(
        verifySpec: VerifySpec,
        onResult: (Result<AuthData>) -> Unit,
    )

    /**
     * Synchronously logs out the current user if there is one.
     */
    fun logout()

    /**
     * Asynchronously logout
     */
    fun logoutAsync(
        onComplete: () -> Unit = {},
    )

    /**
     * Initializes sync of data (e.g. UserConfig)
     */
    fun initSync()

    /**
     * True if we are using the native login flow.
     */
    @Deprecated("The endpoint this API uses under the hood will be sunset in the near future")
    fun isNativeLogin(): Boolean

    /**
     * Retrieves an access token for the currently logged in user.
     * @param scopes list of scopes the token must cover
     * @param exact set to true for the token to only cover the listed scopes, false for any scopes >= the listed
     * @return access token for the current user
     */
    fun getAccessTokenOrNull(
        vararg scopes: String,
        exact: Boolean = false,
    ): String?

    fun getAccessTokenOrNullAsync(
        scopes: Array<String>,
        exact: Boolean = false,
        onComplete: (String?) -> Unit
    )

    /**
     * Retrieves refresh token for the logged in user.
     * @return refresh token for the current user
     */
    fun getRefreshTokenOrNull(): String?

    fun getRefreshTokenOrNullAsync(
        onComplete: (String?) -> Unit
    )

    /**
     * Manually refresh access token for the logged in user.
     * @return tokens containing access and refresh token
     */
    fun refreshAccessToken(): Result<OAuthTokens>

    /**
     * Callback form of refreshAccessToken, receiving the same Result.
     */
    fun refreshAccessTokenAsync(
        onComplete: (Result<OAuthTokens>) -> Unit
    )

    /**
     * Retrieves information about the app client.
     * @return information about the app client (e.g. clientId, redirect url, etc)
     */
    val clientInfo: ClientInfo

    /**
     * Retrieves service URLs for the given service.
     * @param service service to retrieve the urls for
     * @return services urls for the requested service
     */
    fun getServiceUrls(service: String): Result<ServiceUrls>

    /**
     * Callback form of getServiceUrls for the given service.
     */
    fun getServiceUrlsAsync(
        service: String,
        onComplete: (Result<ServiceUrls>) -> Unit
    )

    /**
     * Retrieves UserConfig for the logged in user
     * @return userconfig for the currently logged in user
     */
    fun getUserConfig(): Result<UserConfig>

    /**
     * Callback form of getUserConfig.
     */
    fun getUserConfigAsync(
        onResult: (Result<UserConfig>) -> Unit
    )

    /**
     * Syncs the latest UserConfig for the logged in user.
     * @param onResult callback receiving the result of the sync operation
     * @param force set to true if the stored one should be ignored, else false
     */
    fun syncUserConfig(
        onResult: (Result<UserConfig>) -> Unit = {},
        force: Boolean = false,
    )

    /**
     * Retrieves a one time token which can be used to set up a web backend transfer for web password.
     * @return one time token for the currently logged in user
     */
    fun getOneTimeToken(): Result<String>

    /**
     * Asynchronously retrieves a one time token which can be used to set up a web backend transfer.
     */
    fun getOneTimeTokenAsync(
        onResult: (Result<String>) -> Unit
    )

    fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit)

    /**
     * Pass the same function object that was registered. A new lambda with an identical body is a
     * different object.
     */
    fun unregisterAuthStateUpdateListener(listener: (AuthState) -> Unit)

    fun registerUserConfigUpdateListener(listener: ((UserConfig?) -> Unit))

    /**
     * As with auth state listeners, removal needs the exact instance that was registered.
     */
    fun unregisterUserConfigUpdateListener(listener: (UserConfig?) -> Unit)

    fun registerRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit)

    /**
     * As with the other listeners, removal needs the exact instance that was registered.
     */
    fun unregisterRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit)

}
