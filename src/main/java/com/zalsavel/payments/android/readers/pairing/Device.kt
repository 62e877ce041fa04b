package com.zalsavel.payments.android.readers.pairing

import com.zalsavel.payments.android.readers.core.ReaderColor

/** A reader found while scanning. */
class Device(
    val address: String,
    val name: String,
    val rssi: Int,
    val color: ReaderColor,
    val isPowerOn: Boolean,
)
