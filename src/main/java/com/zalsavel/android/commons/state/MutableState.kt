/*
 * Observable value that locks the instance for reads and mutations but runs callbacks outside the
 * lock. update computes and stores the new value under the lock, then runs onMutate, then posts
 * the value to each observer on its own loop or on the main thread. Each posted delivery checks
 * that the observer is still registered, so a removed observer gets none of the values still
 * queued for it.
 */
package com.zalsavel.android.commons.state

import android.os.Handler
import android.os.Looper
import com.zalsavel.android.commons.thread.EventsLoop
import java.util.concurrent.CopyOnWriteArrayList

/**
 * [onMutate] runs on the mutating thread after every [set] and [update]; observers are told only
 * when the value changed.
 */
open class MutableState<T>(
    initial: T,
    private val onMutate: (old: T, new: T) -> Unit = { _, _ -> },
) : State<T> {
    private var value: T = initial
    private val observers = CopyOnWriteArrayList<Pair<StateObserver<T>, EventsLoop?>>()

    @Synchronized
    override fun get(): T = value

    fun set(value: T) = update { value }

    fun update(transform: (T) -> T) {
        val old: T
        val new: T
        synchronized(this) {
            old = value
            // Other get and update calls wait while transform runs.
            new = transform(old)
            value = new
        }
        onMutate(old, new)
        // Compared with equals, so setting an equal value runs onMutate but notifies no one.
        if (old != new) observers.forEach { (observer, loop) -> deliver(observer, loop, new) }
    }

    override fun addObserver(observer: StateObserver<T>, loop: EventsLoop?) {
        observers.add(observer to loop)
        // The observer gets the current value right away through a post, even if it never changes
        // afterward.
        deliver(observer, loop, get())
    }

    override fun removeObserver(observer: StateObserver<T>) {
        observers.removeAll { it.first == observer }
    }

    private fun deliver(observer: StateObserver<T>, loop: EventsLoop?, value: T) {
        val notify = { if (observers.any { it.first == observer }) observer.onNext(value) }
        if (loop != null) loop.post(notify) else mainHandler.post(notify)
    }

    companion object {
        /**
         * Lazy, so no Handler exists until the first delivery without a loop.
         */
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        fun <T> create(initial: T): MutableState<T> = MutableState(initial)
    }
}
