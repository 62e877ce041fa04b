package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.readers.core.ReaderColor

/**
 * The reader's manufacturer data in its advertisement: byte 0 is the power state (1 = on),
 * byte 1 the housing colour (1 black, 2 white, 3 ocean).
 */
internal class AdvertData private constructor(val powerState: ReaderPowerState, val color: ReaderColor) {

    companion object {
        fun wrap(manufacturerData: ByteArray?): AdvertData {
            val data = manufacturerData ?: ByteArray(0)
            val power = if (data.getOrNull(0) == 1.toByte()) ReaderPowerState.PowerOn else ReaderPowerState.PowerOff
            val color = when (data.getOrNull(1)?.toInt()) {
                1 -> ReaderColor.Black
                2 -> ReaderColor.White
                3 -> ReaderColor.Ocean
                else -> ReaderColor.Unknown
            }
            return AdvertData(power, color)
        }
    }
}
