/*
 * Power state of a reader as read from its advertisement.
 */
package com.zalsavel.payments.android.readers.vendors.datecs

internal enum class ReaderPowerState {
    PowerOn,
    PowerOff,
}
