package com.zalsavel.android.auth

import android.os.Handler
import android.os.HandlerThread

/**
 * Starts the thread and gives a handler on its looper.
 */
internal fun HandlerThread.handler(): Handler {
    start()
    return Handler(looper)
}

/**
 * The system property that points the auth library's fixed hosts (service lookup, base URLs) at
 * another server, e.g. "http://127.0.0.1:PORT/". Unset, the named hosts stay.
 */
internal fun servicesUrlSetting(): String? = System.getProperty("zalsavel.services.url")
