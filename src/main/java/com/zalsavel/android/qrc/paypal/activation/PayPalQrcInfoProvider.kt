/*
 * Creates the PayPal QR info provider through a companion factory and resolves the user's country,
 * with an external-config flag forcing US so the US UI can be shown without a US account.
 */
package com.zalsavel.android.qrc.paypal.activation

import android.content.Context

import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.commons.util.ExternalConfig

internal const val DEV_FLAG_SIMULATE_US = "PayPalQrc: Simulate UI for US user"

fun PayPalQrcInfoProvider.Companion.create(
    externalConfig: ExternalConfig,
    auth: ZettleAuth,
    context: Context
): PayPalQrcInfoProvider =
    PayPalQrcInfoProviderImpl(externalConfig, auth, context)

internal fun ZettleAuth.getCountryId(externalConfig: ExternalConfig): CountryId? {
    return if (externalConfig.getBoolean(DEV_FLAG_SIMULATE_US, false)) {
        CountryId.US
    } else {
        // A failed user-config lookup gives null instead of throwing.
        getUserConfig()
            .mapCatching { it.userInfo }
            .orNull()
            ?.countryId
    }
}
