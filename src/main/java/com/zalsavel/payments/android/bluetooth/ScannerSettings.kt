/*
 * Immutable scan settings made by Builder, which copies the collected service UUIDs so that later
 * builder calls do not change a built instance.
 */
package com.zalsavel.payments.android.bluetooth

import java.util.UUID

class ScannerSettings private constructor(val type: ScannerType, val services: List<UUID>) {

    class Builder(private val type: ScannerType) {
        private val services = mutableListOf<UUID>()

        fun service(service: UUID) = apply { services.add(service) }

        fun build() = ScannerSettings(type, services.toList())
    }
}
