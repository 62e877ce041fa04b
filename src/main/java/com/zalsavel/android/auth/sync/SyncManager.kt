package com.zalsavel.android.auth.sync

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.executor.Executor
import com.zalsavel.android.auth.repository.ClientDataProvider
import com.zalsavel.android.auth.repository.UserConfigRepository
import com.zalsavel.android.auth.services.ApiService
import com.zalsavel.android.auth.token.TokenRepository

/**
 * Tells the user API that the client is back (revisit) and fetches the user config again when
 * the answer says it changed or none is kept yet. Does nothing while nobody is signed in.
 */
internal class SyncManager(
    private val executor: Executor,
    private val tokenRepository: TokenRepository,
    private val apiService: ApiService,
    private val clientDataProvider: ClientDataProvider,
    private val userConfigRepository: UserConfigRepository,
) {
    fun scheduleSync() {
        executor.execute(runnable = {
            if (tokenRepository.tokens != null) {
                val revisit = apiService.revisit(clientDataProvider.clientInfo)
                val changed = (revisit as? Result.Success)?.data?.body?.configChanged ?: true
                userConfigRepository.syncUserConfig(force = changed)
            }
        })
    }
}
