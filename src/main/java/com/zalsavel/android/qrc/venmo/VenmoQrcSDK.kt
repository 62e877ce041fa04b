package com.zalsavel.android.qrc.venmo

import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log

private const val PREFERENCES_NAME = "zalsavel-venmo-qrc-sdk"

// ----- EventsLoop venmoQrc properties -----

private val venmoQrcDelegate = lazy {
    // Created and started only on first access to EventsLoop.venmoQrc. vipEnabled is set before
    // startLoop so the loop never runs with the default.
    EventsLoop("zalsavel-qrc-venmo", Priority.NORMAL).apply {
        vipEnabled = false
        startLoop()
    }
}

internal val EventsLoop.Companion.venmoQrc: EventsLoop by venmoQrcDelegate

private val venmoQrcLogDelegate = lazy {
    // Built once, on first use of Log.venmoQrc.
    Log("VenmoQrcSDK")
}

internal val Log.Companion.venmoQrc: Log by venmoQrcLogDelegate

// ----- Internal SDK dependencies -----

internal lateinit var delegate: VenmoQrcSDKDelegate
