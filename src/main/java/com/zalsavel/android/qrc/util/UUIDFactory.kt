package com.zalsavel.android.qrc.util

import java.security.SecureRandom
import java.util.UUID

/** Time-based (version 1) UUIDs with a random clock sequence and node. */
object UUIDFactory {
    // 100 ns intervals between 1582-10-15 (the UUID epoch) and 1970-01-01
    private const val UUID_EPOCH_OFFSET = 0x01B21DD213814000L
    private val random = SecureRandom()
    private var lastTime = 0L

    @Synchronized
    fun createUUID1(): UUID {
        var time = System.currentTimeMillis() * 10_000 + UUID_EPOCH_OFFSET
        if (time <= lastTime) time = lastTime + 1
        lastTime = time
        val msb = (time shl 32) or ((time ushr 16) and 0xFFFF0000L) or 0x1000L or ((time ushr 48) and 0x0FFFL)
        val lsb = (random.nextLong() and 0x3FFFFFFFFFFFFFFFL) or Long.MIN_VALUE
        return UUID(msb, lsb)
    }
}
