package com.zalsavel.android.commons.auth

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import java.util.WeakHashMap

private val authStates = WeakHashMap<ZettleAuth, State<AuthState>>()
private val userConfigStates = WeakHashMap<ZettleAuth, State<UserConfig>>()

/**
 * The auth state as a [State], fed by the auth-state listener.
 */
val ZettleAuth.authState: State<AuthState>
    get() = synchronized(authStates) {
        authStates.getOrPut(this) {
            val state = MutableState.create<AuthState>(if (isLoggedIn()) AuthState.LoggedIn else AuthState.LoggedOut)
            registerAuthStateUpdateListener { state.set(it) }
            state
        }
    }

/**
 * The signed-in user's config as a [State]. Observers hear nothing until a config is known; it is
 * forgotten at logout, so the next sign-in is heard even with an equal config.
 */
val ZettleAuth.userConfigState: State<UserConfig>
    get() = synchronized(userConfigStates) {
        userConfigStates.getOrPut(this) {
            val state = MutableState.create<UserConfig?>(null)
            registerUserConfigUpdateListener { state.set(it) }
            NonNullState(state)
        }
    }

private class NonNullState<T : Any>(private val state: MutableState<T?>) : State<T> {
    private val wrappers = HashMap<StateObserver<T>, StateObserver<T?>>()

    override fun get(): T = state.get() ?: throw IllegalStateException("No value yet")

    override fun addObserver(observer: StateObserver<T>, loop: EventsLoop?) {
        val wrapper = object : StateObserver<T?> {
            override fun onNext(value: T?) {
                if (value != null) observer.onNext(value)
            }
        }
        synchronized(wrappers) { wrappers[observer] = wrapper }
        state.addObserver(wrapper, loop)
    }

    override fun removeObserver(observer: StateObserver<T>) {
        synchronized(wrappers) { wrappers.remove(observer) }?.let { state.removeObserver(it) }
    }
}
