/*
 * Tracks sign-ins in progress as auth tasks kept in a map under random ids, and turns their
 * outcomes into login state. A browser sign-in puts the task id into the authorize URI as its
 * state, so the redirect's params passed to continueAuthTask find the same task. A code from that
 * redirect is then exchanged for tokens through the token manager on the executor. Every ending
 * goes through finish, which drops the task from the map before giving it its result. A successful
 * exchange runs the onLoggedIn hook and announces LoggedIn, logout clears tokens, runs onLoggedOut
 * and announces LoggedOut, and listeners hear only real changes of state.
 */
package com.zalsavel.android.auth

import android.app.Activity
import com.zalsavel.android.auth.executor.Executor
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.tasks.AuthTask
import com.zalsavel.android.auth.tasks.OAuthParams
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.android.auth.token.TokenManager
import com.zalsavel.android.auth.token.TokenRepository
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs sign-ins as auth tasks: a browser task opens [OAuthActivity] on the authorize URI and is
 * continued by the redirect's params; a token task exchanges the refresh token at once.
 * Results are delivered on the main thread.
 */
internal class AuthManager(
    private val executor: Executor,
    private val tokenManager: TokenManager,
    private val tokenRepository: TokenRepository,
    private val oAuthUriManager: OAuthUriManager,
    private val authWebLauncher: AuthWebLauncher,
    private val onLoggedIn: () -> Unit,
    private val onLoggedOut: () -> Unit,
) {
    /**
     * Open tasks by id; an entry lives from newTask until finish, so a redirect or cancel for a
     * finished or unknown id finds nothing here.
     */
    private val tasks = ConcurrentHashMap<String, AuthTask>()
    private val authStateListeners = CopyOnWriteArrayList<(AuthState) -> Unit>()
    private val restoredResultListeners = CopyOnWriteArrayList<(RestoredAuthTaskResultInfo) -> Unit>()

    /** The state last told to the listeners; tokens may go before logout runs (a refused refresh token). */
    private var announced: AuthState = if (tokenRepository.tokens != null) AuthState.LoggedIn else AuthState.LoggedOut

    fun isLoggedIn(): Boolean = tokenRepository.tokens != null

    /**
     * A token sign-in needs no browser: the task is returned at once while the refresh-token
     * exchange runs on the executor.
     */
    fun startAuthTask(spec: LoginSpec): AuthTask = when (spec) {
        is OAuthBrowserLoginSpec -> startBrowserTask(spec.activity, spec.toolbarColor, spec.scopes, OAuthUriType.LOGIN)
        is TokenLoginSpec -> newTask().also { task ->
            exchange(task) { tokenManager.exchangeRefreshToken(spec.refreshToken) }
        }
    }

    fun startAuthTask(spec: VerifySpec): AuthTask =
        startBrowserTask(spec.activity, spec.toolbarColor, spec.scopes, OAuthUriType.VERIFY)

    /**
     * A redirect for a task that no longer exists still signs in; its result goes to the
     * restored-result listeners.
     */
    fun continueAuthTask(params: OAuthParams): AuthTask {
        // A null state, or an id no longer in the map, falls through to a fresh task whose result
        // goes to the restored-result listeners.
        val known = params.state?.let { tasks[it] }
        val task = known ?: newTask().also { task ->
            task.registerResultListener { result ->
                restoredResultListeners.forEach { it(RestoredAuthTaskResultInfo(result)) }
            }
        }
        when {
            // A code wins when both code and error are present; otherwise the task fails with an
            // IOException carrying the error text.
            params.code != null -> exchange(task) { tokenManager.exchangeCode(params.code) }
            else -> finish(task, IOException("Sign-in failed: ${params.error}").asResult())
        }
        return task
    }

    fun cancelAuthTask(taskId: String) {
        // Cancelling ends only the task: an exchange already running still calls onLoggedIn and
        // announces LoggedIn, but the task ignores its later result because only the first result
        // counts.
        tasks[taskId]?.let { finish(it, CancellationException("Sign-in cancelled").asResult()) }
    }

    /**
     * Tokens are cleared before the hook and listeners run, so isLoggedIn already returns false
     * when they hear LoggedOut; open tasks are left as they are.
     */
    fun logout() {
        tokenManager.clear()
        onLoggedOut()
        announce(AuthState.LoggedOut)
    }

    fun logoutAsync(onComplete: () -> Unit) {
        executor.executeForeground(task = { logout() }, onComplete = onComplete)
    }

    fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        authStateListeners.add(listener)
    }

    fun unregisterAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        authStateListeners.remove(listener)
    }

    fun registerRestoredAuthTaskResultListener(listener: (RestoredAuthTaskResultInfo) -> Unit) {
        restoredResultListeners.add(listener)
    }

    fun unregisterRestoredAuthTaskResultListener(listener: (RestoredAuthTaskResultInfo) -> Unit) {
        restoredResultListeners.remove(listener)
    }

    private fun startBrowserTask(activity: Activity, toolbarColor: Int, scopes: List<String>, type: OAuthUriType): AuthTask {
        val task = newTask()
        // Duplicate scopes are dropped by the URI spec builder, which keeps the first occurrence
        // of each.
        val spec = OAuthUriSpec.Builder().addScopes(*scopes.toTypedArray()).setType(type).setState(task.id).build()
        executor.execute(
            runnable = { oAuthUriManager.createOAuthUri(spec = spec) },
            onResult = { uriResult ->
                when (uriResult) {
                    is Result.Success -> authWebLauncher.launchContainerActivity(activity, uriResult.data, task.id, toolbarColor)
                    is Result.Failure -> finish(task, uriResult)
                }
            },
            onError = { finish(task, it.asResult()) },
        )
        return task
    }

    private fun exchange(task: AuthTask, signIn: () -> OAuthTokens) {
        executor.execute(
            runnable = signIn,
            onResult = { tokens ->
                onLoggedIn()
                announce(AuthState.LoggedIn)
                finish(task, AuthData(tokens).asResult())
            },
            onError = { finish(task, it.asResult()) },
        )
    }

    private fun announce(state: AuthState) {
        // Compare and set happen under one lock, so two racing calls with the same state notify
        // only once; listeners are called outside the lock.
        val changed = synchronized(this) {
            (announced != state).also { announced = state }
        }
        if (changed) authStateListeners.forEach { it(state) }
    }

    private fun finish(task: AuthTask, result: Result<AuthData>) {
        // The map entry is removed even when the task had already finished and will ignore this
        // result.
        tasks.remove(task.id)
        task.finish(result)
    }

    /**
     * Each task gets a random UUID string as id and is in the map before the caller receives it.
     */
    private fun newTask() = AuthTask(UUID.randomUUID().toString()).also { tasks[it.id] = it }
}
