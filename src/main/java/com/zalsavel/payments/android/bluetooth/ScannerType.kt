/*
 * The kinds of scan available; LowEnergy is the only one.
 */
package com.zalsavel.payments.android.bluetooth

enum class ScannerType {
    LowEnergy,
}
