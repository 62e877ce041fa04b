/*
 * Thin wrapper over android.util.Log.println with a fixed tag, where child loggers extend the tag.
 */
package com.zalsavel.android.commons.util

/**
 * Writes to the platform log under [tag]; `log["child"]` gives a logger tagged "tag/child".
 */
class Log(private val tag: String) {
    enum class Level(internal val priority: Int) {
        Debug(android.util.Log.DEBUG),
        Error(android.util.Log.ERROR),
    }

    /**
     * Log("qrc")["net"] logs under "qrc/net".
     */
    operator fun get(tag: String): Log = Log("${this.tag}/$tag")

    fun d(message: String) = log(Level.Debug) { message }

    fun e(message: String, throwable: Throwable) =
        log(Level.Error) { message + "\n" + android.util.Log.getStackTraceString(throwable) }

    fun log(level: Level, message: () -> String) {
        // The message lambda runs on every call, whatever the level.
        android.util.Log.println(level.priority, tag, message())
    }

    companion object
}
