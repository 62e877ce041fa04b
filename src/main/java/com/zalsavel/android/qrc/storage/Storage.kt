package com.zalsavel.android.qrc.storage

import android.content.Context
import java.util.UUID

/** Whether an activated organisation has QR code payments switched on (on until switched off). */
interface ActivationStorage {
    fun isEnabled(orgId: UUID): Boolean

    /** Returns the value stored afterwards. */
    fun setEnabled(orgId: UUID, enabled: Boolean): Boolean

    companion object
}

internal fun ActivationStorage.Companion.create(context: Context, storageName: String): ActivationStorage {
    val preferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE)
    return object : ActivationStorage {
        override fun isEnabled(orgId: UUID) = preferences.getBoolean("enabled-$orgId", true)

        override fun setEnabled(orgId: UUID, enabled: Boolean) =
            if (preferences.edit().putBoolean("enabled-$orgId", enabled).commit()) enabled else isEnabled(orgId)
    }
}

interface PaymentStorage {
    /** Whether the payment info should open on its own, per signed-in user. */
    var shouldOpenInfoOnBoarding: Boolean

    companion object
}
