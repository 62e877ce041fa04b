package com.zalsavel.payments.android.readers.core

/** What must hold before a reader can be paired or a QR payment activated; asked for in this order. */
enum class Requirement {
    FineLocationPermission,
    LocationEnabled,
    BluetoothEnabled,
    Authentication
}
