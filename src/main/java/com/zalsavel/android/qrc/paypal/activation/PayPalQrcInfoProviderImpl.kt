/*
 * Supplies the PayPal activation screen's texts and links and picks US variants when auth reports
 * the US as the country. isUs is a getter, so the country is asked of auth again on every property
 * read, never cached. detailsBody and links resolve their strings through the Context, while the
 * carousel properties return resource ids for the caller to resolve.
 */
package com.zalsavel.android.qrc.paypal.activation

import android.content.Context
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.commons.util.ExternalConfig
import com.zalsavel.android.qrc.paypal.sdk.R
import com.zalsavel.android.qrc.ui.activation.QrcInfoProvider
import com.zalsavel.android.qrc.ui.activation.QrcLinkType

interface PayPalQrcInfoProvider : QrcInfoProvider {
    val detailsBody: String
    val activationCarouselText1: Int
    val activationCarouselText4: Int

    companion object
}

/** Texts and links for the signed-in user's country: US users get their own, everyone else the others. */
internal class PayPalQrcInfoProviderImpl(
    private val externalConfig: ExternalConfig,
    private val auth: ZettleAuth,
    private val context: Context
) : PayPalQrcInfoProvider {
    private val isUs: Boolean
        get() = auth.getCountryId(externalConfig) == CountryId.US

    override val detailsBody: String
        get() = context.getString(if (isUs) R.string.paypal_qrc_activation_details_body_us else R.string.paypal_qrc_activation_details_body)

    /**
     * Returns a resource id, not text, so the screen must resolve it itself.
     */
    override val activationCarouselText1: Int
        get() = if (isUs) R.string.paypal_qrc_activation_carousel_text1_us else R.string.paypal_qrc_activation_carousel_text1

    override val activationCarouselText4: Int
        get() = if (isUs) R.string.paypal_qrc_activation_carousel_text4_us else R.string.paypal_qrc_activation_carousel_text4

    /**
     * Only PAYMENT_TERMS differs between the US and elsewhere; the other three links are the same
     * for every country. A new map is built on each read.
     */
    override val links: Map<QrcLinkType, String>
        get() = mapOf(
            QrcLinkType.READ_MORE to context.getString(R.string.paypal_qrc_link_read_more),
            QrcLinkType.GENERAL_TERMS to context.getString(R.string.paypal_qrc_link_general_terms),
            QrcLinkType.PAYMENT_TERMS to context.getString(
                if (isUs) R.string.paypal_qrc_link_payment_terms_us else R.string.paypal_qrc_link_payment_terms
            ),
            QrcLinkType.PRIVACY_TERMS to context.getString(R.string.paypal_qrc_link_privacy_terms)
        )
}
