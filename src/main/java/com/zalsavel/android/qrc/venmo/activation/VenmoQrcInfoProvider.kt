/*
 * Supplies the link addresses for the Venmo activation screen. It reads each address from a Venmo
 * string resource once, when the provider is created, and keeps them in a fixed map.
 */
package com.zalsavel.android.qrc.venmo.activation

import android.content.Context
import com.zalsavel.android.qrc.ui.activation.QrcInfoProvider
import com.zalsavel.android.qrc.ui.activation.QrcLinkType
import com.zalsavel.android.qrc.venmo.sdk.R

interface VenmoQrcInfoProvider : QrcInfoProvider {
    companion object
}

internal fun VenmoQrcInfoProvider.Companion.create(context: Context): VenmoQrcInfoProvider = object : VenmoQrcInfoProvider {
    // Every QrcLinkType has an entry, so a lookup by link type always finds an address here.
    override val links: Map<QrcLinkType, String> = mapOf(
        QrcLinkType.READ_MORE to context.getString(R.string.venmo_qrc_link_read_more),
        QrcLinkType.GENERAL_TERMS to context.getString(R.string.venmo_qrc_link_general_terms),
        QrcLinkType.PAYMENT_TERMS to context.getString(R.string.venmo_qrc_link_payment_terms),
        QrcLinkType.PRIVACY_TERMS to context.getString(R.string.venmo_qrc_link_privacy_terms)
    )
}
