/*
 * Declares how auth code runs work in the background or on the foreground thread, reporting a
 * result or a Throwable through callbacks, with every callback defaulting to a no-op.
 */
package com.zalsavel.android.auth.executor

internal interface Executor {
    fun execute(task: () -> Unit, onComplete: () -> Unit = {}, onError: (Throwable) -> Unit = {})

    fun <T> execute(runnable: () -> T, onResult: (T) -> Unit = {}, onError: (Throwable) -> Unit = {})

    fun executeForeground(task: () -> Unit, onComplete: () -> Unit = {}, onError: (Throwable) -> Unit = {})

    fun <T> executeForeground(task: () -> T, onComplete: (T) -> Unit = {}, onError: (Throwable) -> Unit = {})

    fun isIdle(): Boolean

    fun schedule(task: () -> Unit, delay: Long, onComplete: () -> Unit = {}, onError: (Throwable) -> Unit = {})

    fun <T> schedule(task: () -> T, delay: Long, onComplete: (T) -> Unit = {}, onError: (Throwable) -> Unit = {})

    companion object {
        // Each call builds a new ExecutorImpl, so it gets its own default background
        // HandlerThread.
        fun create(): Executor {
            return ExecutorImpl()
        }
    }
}
