package com.zalsavel.payments.android.analytics

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Collects events and hands them to the adapter in batches, at most one batch per interval; an
 * interval of 0 sends each event at once. A batch that fails to send is kept for the next one.
 */
class Analytics private constructor(
    private val adapter: Gdp.Adapter,
    private val intervalMillis: Long
) {
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "zalsavel-analytics").apply { isDaemon = true }
    }
    private val pending = mutableListOf<JSONObject>()
    private var flushScheduled = false

    fun dispatch(event: Gdp.Event) {
        val record = adapter.toRecord(event)
        synchronized(pending) {
            pending += record
            if (flushScheduled) return
            flushScheduled = true
        }
        executor.schedule(::flush, intervalMillis, TimeUnit.MILLISECONDS)
    }

    private fun flush() {
        val batch = synchronized(pending) {
            flushScheduled = false
            pending.toList().also { pending.clear() }
        }
        if (!adapter.send(batch)) {
            synchronized(pending) { pending.addAll(0, batch) }
        }
    }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var adapter: Gdp.Adapter? = null
        private var intervalMillis = 0L

        fun adapter(adapter: Gdp.Adapter) = apply { this.adapter = adapter }

        fun interval(value: Long, unit: TimeUnit) = apply { intervalMillis = unit.toMillis(value) }

        fun build(): Analytics = Analytics(
            checkNotNull(adapter) { "An adapter is required" },
            intervalMillis
        )
    }
}
