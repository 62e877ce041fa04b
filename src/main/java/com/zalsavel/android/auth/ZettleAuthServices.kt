/*
 * Builds the auth library's object graph once per configuration, in dependency order. Each
 * property's initializer uses only the properties declared above it, so reordering them can hand a
 * constructor a null. The token manager, OAuth URI manager and user API service share one base-URI
 * repository, and so share one cached lookup of base URLs. The AuthManager hooks tie login state
 * to the caches: signing in clears the service URLs and schedules a sync, and logging out clears
 * the service URLs and the user config. The init block runs after all properties are set, and each
 * new instance replaces earlier registrations in the ServiceLocator.
 */
package com.zalsavel.android.auth

import com.zalsavel.android.auth.executor.Executor
import com.zalsavel.android.auth.repository.BaseUriRepository
import com.zalsavel.android.auth.repository.ClientDataProvider
import com.zalsavel.android.auth.repository.ClientServicesRepository
import com.zalsavel.android.auth.repository.UserConfigRepository
import com.zalsavel.android.auth.services.ApiService
import com.zalsavel.android.auth.services.BaseService
import com.zalsavel.android.auth.services.MobileService
import com.zalsavel.android.auth.sync.SyncManager
import com.zalsavel.android.auth.token.TokenManager
import com.zalsavel.android.auth.token.TokenRepository

/**
 * Creates and wires the parts [ZettleAuthImpl] works through, and registers those that
 * [OAuthActivity] looks up in the [ServiceLocator].
 */
class ZettleAuthServices(val configuration: ZettleAuth.Configuration) {
    internal val executor: Executor = Executor.create()
    internal val tokenRepository = TokenRepository(configuration.context)
    private val baseUriRepository = BaseUriRepository(BaseService.create(configuration.httpClient, configuration.isDebug))
    internal val tokenManager = TokenManager(configuration, tokenRepository, baseUriRepository)
    internal val oAuthUriManager = OAuthUriManager(configuration, baseUriRepository)
    /**
     * Given the application context, so it keeps no reference to a particular activity.
     */
    internal val authWebLauncher: AuthWebLauncher = AuthWebLauncherImpl(configuration.context.applicationContext)
    internal val clientDataProvider = ClientDataProvider(configuration)
    internal val clientServicesRepository =
        ClientServicesRepository(MobileService.create(configuration.httpClient, configuration.isDebug), tokenManager)
    private val apiService = ApiService.create(configuration.httpClient, tokenManager, baseUriRepository)
    internal val userConfigRepository = UserConfigRepository(apiService, clientDataProvider)
    internal val syncManager = SyncManager(executor, tokenRepository, apiService, clientDataProvider, userConfigRepository)
    internal val authManager = AuthManager(
        executor,
        tokenManager,
        tokenRepository,
        oAuthUriManager,
        authWebLauncher,
        onLoggedIn = {
            clientServicesRepository.clear()
            syncManager.scheduleSync()
        },
        onLoggedOut = {
            clientServicesRepository.clear()
            userConfigRepository.clear()
        },
    )

    init {
        ServiceLocator.register(AuthManager::class.java, authManager)
        ServiceLocator.register(AuthWebLauncher::class.java, authWebLauncher)
    }
}
