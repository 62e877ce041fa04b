/*
 * Implements ZettleAuth as a thin facade: each call is forwarded to a collaborator held in the
 * ZettleAuthServices bundle, such as the token manager, auth manager or a repository. Construction
 * registers the instance in ServiceLocator, logs the user out whenever the refresh token is
 * reported invalid, and starts sync if the configuration asks for it. Most Async methods run their
 * synchronous counterpart on services.executor. They send an executor error to the callback as a
 * failed Result, or as null for the token getters.
 */
package com.zalsavel.android.auth

import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo

class ZettleAuthImpl(internal val services: ZettleAuthServices) : ZettleAuth {
    init {
        // This runs before the listener and sync setup below, so the instance can already be found
        // through ServiceLocator when they start.
        registerInServiceLocator()

        // logoutAsync is called without a callback, so it relies on the default onComplete
        // declared by the ZettleAuth interface.
        services.tokenManager.addOnRefreshTokenInvalidatedListener {
            logoutAsync()
        }
        // When autoInitSync is off, nothing is scheduled until the caller invokes initSync itself.
        if (services.configuration.autoInitSync) {
            initSync()
        }
    }

    /**
     * Builds one URI per OAuthUriType value with scope ALL:INTERNAL on the executor. mapNotNull
     * drops each type whose createOAuthUri failed, so with three types and one failure, two URIs
     * reach authWebLauncher.prepare.
     */
    private fun prepareBrowserSessions() {
        services.executor.execute(runnable = {
            val uris = OAuthUriType.values().mapNotNull { type ->
                services.oAuthUriManager.createOAuthUri(
                    spec = OAuthUriSpec.Builder()
                        .addScopes("ALL:INTERNAL")
                        .setType(type)
                        .build()
                ).getOrNull()
            }
            services.authWebLauncher.prepare(*uris.toTypedArray())
        })
    }

    /**
     * register this class in ServiceLocator in order to make it accessible from other places of YOUR application.
     */
    private fun registerInServiceLocator() {
        // Removing the key first leaves this instance as the only ServiceInfo under ZettleAuth, so
        // a later-constructed instance replaces an earlier one.
        ServiceLocator.services.remove(ZettleAuth::class.java)
        val info = ServiceInfo(0, this)
        // After the removal above this check finds the key absent, so a fresh list is created on
        // every registration.
        if (!ServiceLocator.services.containsKey(ZettleAuth::class.java)) {
            ServiceLocator.services[ZettleAuth::class.java] = ArrayList<ServiceInfo>()
        }
        ServiceLocator.services[ZettleAuth::class.java]?.add(info)
    }

    /**
     * The exact flag only chooses between the two token manager lookups. Both may return null.
     */
    override fun getAccessTokenOrNull(vararg scopes: String, exact: Boolean) =
        if (exact) {
            services.tokenManager.getExactAccessToken(*scopes)
        } else {
            services.tokenManager.getAccessToken(*scopes)
        }

    /**
     * Executor errors become null, so the callback cannot tell a failure apart from an absent
     * token.
     */
    override fun getAccessTokenOrNullAsync(scopes: Array<String>, exact: Boolean, onComplete: (String?) -> Unit) {
        services.executor.execute(
            runnable = {
                getAccessTokenOrNull(*scopes, exact = exact)
            },
            onResult = {
                onComplete(it)
            },
            onError = {
                onComplete(null)
            },
        )
    }

    override val clientInfo: ClientInfo
        get() = services.clientDataProvider.clientInfo

    override fun getOneTimeToken(): Result<String> =
        services.tokenManager.getOneTimeToken()

    /**
     * The token manager reference runs directly on the executor. Thrown errors are wrapped with
     * asResult, so the callback gets a failed Result instead of an exception.
     */
    override fun getOneTimeTokenAsync(onResult: (Result<String>) -> Unit) {
        services.executor.execute(
            runnable = services.tokenManager::getOneTimeToken,
            onResult = onResult,
            onError = {
                onResult(it.asResult())
            }
        )
    }

    override fun getRefreshTokenOrNull(): String? =
        services.tokenManager.getRefreshToken()

    override fun getRefreshTokenOrNullAsync(onComplete: (String?) -> Unit) {
        services.executor.execute(
            runnable = {
                getRefreshTokenOrNull()
            },
            onResult = {
                onComplete(it)
            },
            onError = {
                onComplete(null)
            }
        )
    }

    override fun getServiceUrls(service: String): Result<ServiceUrls> =
        services.clientServicesRepository.getServiceUrl(service)

    override fun getServiceUrlsAsync(service: String, onComplete: (Result<ServiceUrls>) -> Unit) {
        services.executor.execute(runnable = {
            getServiceUrls(service)
        }, onResult = onComplete, onError = {
            onComplete(it.asResult())
        })
    }

    /**
     * When not logged in, the repository is never queried and a failure carrying
     * UnauthorizedException is returned.
     */
    override fun getUserConfig(): Result<UserConfig> {
        return if (isLoggedIn()) {
            services.userConfigRepository.getUserConfig()
        } else {
            UnauthorizedException().asResult()
        }
    }

    override fun getUserConfigAsync(onResult: (Result<UserConfig>) -> Unit) {
        // The positional arguments are the runnable, onResult and onError, in the same order as
        // the named calls elsewhere.
        services.executor.execute(
            ::getUserConfig,
            onResult, {
                onResult(it.asResult())
            })
    }

    /**
     * Sync is scheduled first, then browser sessions are prepared in the background. init calls
     * this when autoInitSync is set.
     */
    override fun initSync() {
        services.syncManager.scheduleSync()
        prepareBrowserSessions()
    }

    override fun isLoggedIn(): Boolean =
        services.authManager.isLoggedIn()

    override fun isNativeLogin(): Boolean = services.tokenRepository.isNativeLogin()

    /**
     * login and verify both go through startAuthTask and differ only in the spec passed.
     */
    override fun login(loginSpec: LoginSpec, onResult: (Result<AuthData>) -> Unit) {
        services.authManager.startAuthTask(loginSpec).registerResultListener(onResult)
    }

    override fun logout() {
        services.authManager.logout()
    }

    override fun logoutAsync(onComplete: () -> Unit) {
        services.authManager.logoutAsync(onComplete)
    }

    override fun refreshAccessToken(): Result<OAuthTokens> =
        services.tokenManager.refreshAccessToken()

    override fun refreshAccessTokenAsync(onComplete: (Result<OAuthTokens>) -> Unit) {
        // Only onResult is supplied here, unlike the other executor wrappers, which also pass
        // onError.
        services.executor.execute(runnable = { refreshAccessToken() }, onResult = {
            onComplete(it)
        })
    }

    override fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        services.authManager.registerAuthStateUpdateListener(listener)
    }

    override fun registerRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit) {
        services.authManager.registerRestoredAuthTaskResultListener(onResult)
    }

    override fun registerUserConfigUpdateListener(listener: (UserConfig?) -> Unit) {
        services.userConfigRepository.registerUserConfigUpdateListener(listener)
    }

    /**
     * force is passed through unchanged. The repository call runs on the executor, and its errors
     * are converted to a failed Result.
     */
    override fun syncUserConfig(onResult: (Result<UserConfig>) -> Unit, force: Boolean) {
        services.executor.execute({
            services.userConfigRepository.syncUserConfig(force)
        }, onResult = {
            onResult(it)
        }, onError = {
            onResult(it.asResult())
        })
    }

    override fun unregisterAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        services.authManager.unregisterAuthStateUpdateListener(listener)
    }

    override fun unregisterRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit) {
        services.authManager.unregisterRestoredAuthTaskResultListener(onResult)
    }

    override fun unregisterUserConfigUpdateListener(listener: (UserConfig?) -> Unit) {
        services.userConfigRepository.unregisterUserConfigUpdateListener(listener)
    }

    override fun verify(verifySpec: VerifySpec, onResult: (Result<AuthData>) -> Unit) {
        services.authManager.startAuthTask(verifySpec).registerResultListener(onResult)
    }

}
