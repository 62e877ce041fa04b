package com.zalsavel.payments.android.readers.core

import java.util.UUID

/**
 * The reader models that can be paired; each one advertises its own BLE [service].
 */
enum class ReaderModel(internal val service: UUID) {
    DatecsV1(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dc0001")),
    DatecsV2(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dc0002")),
}
