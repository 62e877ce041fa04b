/*
 * Runs tasks on a background Handler, optionally after a delay, and posts each result or exception
 * back through the foreground Handler, which defaults to the main looper. The Unit overloads and
 * execute all route into the generic schedule, so runningTasks counts all background work for
 * isIdle; executeForeground runs directly on the foreground handler and is never counted.
 */
package com.zalsavel.android.auth.executor

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.zalsavel.android.auth.handler
import java.util.concurrent.atomic.AtomicInteger

internal class ExecutorImpl(
    private val backgroundHandler: Handler = HandlerThread("auth-worker").handler(),
    internal val foregroundHandler: Handler = Handler(Looper.getMainLooper())
) : Executor {

    // Background tasks that have started but whose result has not yet been delivered
    internal val runningTasks = AtomicInteger(0)

    override fun execute(task: () -> Unit, onComplete: () -> Unit, onError: (Throwable) -> Unit) =
        execute<Unit>(task, { onComplete() }, onError)

    override fun executeForeground(task: () -> Unit, onComplete: () -> Unit, onError: (Throwable) -> Unit) =
        executeForeground<Unit>(task, { onComplete() }, onError)

    /**
     * A task still waiting out its delay is not counted until it starts, so this can be true while
     * scheduled work is pending.
     */
    override fun isIdle(): Boolean = runningTasks.get() == 0

    override fun schedule(task: () -> Unit, delay: Long, onComplete: () -> Unit, onError: (Throwable) -> Unit) =
        schedule<Unit>(task, delay, { onComplete() }, onError)

    override fun <T> execute(runnable: () -> T, onResult: (T) -> Unit, onError: (Throwable) -> Unit) =
        schedule(runnable, 0, onResult, onError)

    /**
     * Both task and onComplete run on the foreground looper, so an exception from either one
     * reaches onError.
     */
    override fun <T> executeForeground(task: () -> T, onComplete: (T) -> Unit, onError: (Throwable) -> Unit) {
        foregroundHandler.post {
            try {
                onComplete(task())
            } catch (e: Throwable) {
                onError(e)
            }
        }
    }

    override fun <T> schedule(task: () -> T, delay: Long, onComplete: (T) -> Unit, onError: (Throwable) -> Unit) {
        backgroundHandler.postDelayed({
            try {
                // The count stays raised until the foreground callback runs, and both branches
                // lower it there, so a throwing task still returns it to zero.
                runningTasks.incrementAndGet()

                val result = task()

                foregroundHandler.post {
                    onComplete(result)
                    runningTasks.decrementAndGet()
                }
            } catch (e: Throwable) {
                foregroundHandler.post {
                    onError(e)
                    runningTasks.decrementAndGet()
                }
            }
        }, delay)
    }
}
