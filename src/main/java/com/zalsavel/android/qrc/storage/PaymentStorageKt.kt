/*
 * Builds PaymentStorage for a payment type, giving PayPal and Venmo separate private preference
 * files so their onboarding flags never share a key space.
 */
package com.zalsavel.android.qrc.storage

import android.content.Context

import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.qrc.model.QrcPaymentType

/**
 * Internal rather than private because PaymentStorageImpl builds its per-user keys from this
 * prefix.
 */
internal const val KEY_SHOW_PAYMENT_INFO = "KEY_SHOW_PAYMENT_INFO"
private const val PREF_NAME_PAYPAL = "zalsaVel-Go-PayPalQrc-Sdk-Storage"
private const val PREF_NAME_VENMO = "zalsaVel-Go-VenmoQrc-Sdk-Storage"

internal fun PaymentStorage.Companion.create(
    paymentType: QrcPaymentType,
    context: Context,
    auth: ZettleAuth
): PaymentStorage {
    return PaymentStorageImpl(
        sharedPreferences = context.getSharedPreferences(
            when (paymentType) {
                QrcPaymentType.PayPal -> PREF_NAME_PAYPAL
                QrcPaymentType.Venmo -> PREF_NAME_VENMO
            },
            Context.MODE_PRIVATE
        ),
        auth = auth
    )
}
