package com.zalsavel.android.commons.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process

enum class Priority(internal val threadPriority: Int) {
    NORMAL(Process.THREAD_PRIORITY_DEFAULT),
}

/**
 * A named thread that runs posted blocks one at a time, in order.
 */
class EventsLoop(private val name: String, private val priority: Priority) {
    /**
     * When true, a block posted from the loop's own thread runs at once instead of queueing
     * behind the others.
     */
    @Volatile
    var vipEnabled: Boolean = false

    private var handler: Handler? = null

    @Synchronized
    fun startLoop() {
        if (handler == null) {
            val thread = HandlerThread(name, priority.threadPriority).apply { start() }
            handler = Handler(thread.looper)
        }
    }

    fun post(block: () -> Unit) {
        startLoop()
        val handler = handler!!
        if (vipEnabled && Looper.myLooper() == handler.looper) block() else handler.post(block)
    }

    companion object
}
