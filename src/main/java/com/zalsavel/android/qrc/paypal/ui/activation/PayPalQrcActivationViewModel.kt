/*
 * Supplies the PayPal dependencies and content for the shared activation view model. The analytics
 * reporter, activation manager and info provider are each fetched lazily from ZettleGlobalContext,
 * keyed by their class plus the PayPal payment type string, so each is resolved only on first use.
 * The carousel and details texts come partly from the info provider and partly from fixed
 * resources.
 */
package com.zalsavel.android.qrc.paypal.ui.activation

import com.zalsavel.android.qrc.activation.QrcActivationManager
import com.zalsavel.android.qrc.analytics.ActivationAnalyticsReporter
import com.zalsavel.android.qrc.model.QrcPaymentType
import com.zalsavel.android.qrc.paypal.activation.PayPalQrcInfoProvider
import com.zalsavel.android.qrc.paypal.sdk.R
import com.zalsavel.android.qrc.ui.activation.ActivationPagerContent
import com.zalsavel.android.qrc.ui.activation.ActivationPagerItem
import com.zalsavel.android.qrc.ui.activation.QrcActivationViewModel
import com.zalsavel.android.qrc.util.UUIDFactory
import com.zalsavel.android.sdk.core.context.KeyTag
import com.zalsavel.android.sdk.core.context.ZettleGlobalContext

internal class PayPalQrcActivationViewModel : QrcActivationViewModel() {
    private val tag = QrcPaymentType.PayPal.toString()

    /**
     * Created once per view model and handed to the reporter lookup as its argument list.
     */
    private val uuid = UUIDFactory.createUUID1()

    override val activationReporter: ActivationAnalyticsReporter by lazy {
        ZettleGlobalContext.get(
            KeyTag(ActivationAnalyticsReporter::class.java, tag),
            { listOf(uuid) }
        )
    }

    override val activationManager: QrcActivationManager by lazy {
        ZettleGlobalContext.get<QrcActivationManager>(KeyTag(QrcActivationManager::class.java, tag), null)
    }

    override val infoProvider: PayPalQrcInfoProvider by lazy {
        ZettleGlobalContext.get<PayPalQrcInfoProvider>(KeyTag(PayPalQrcInfoProvider::class.java, tag), null)
    }

    val detailsBody: String
        get() = infoProvider.detailsBody

    /**
     * A new value is built on every read. Pages one and four take their text from the info
     * provider, while pages two and three use fixed strings, and each page has its own drawable.
     */
    val activationPagerContent: ActivationPagerContent
        get() = ActivationPagerContent(listOf(
            ActivationPagerItem(
                infoProvider.activationCarouselText1,
                R.drawable.paypal_qrc_activation_1
            ),
            ActivationPagerItem(
                R.string.paypal_qrc_activation_carousel_text2,
                R.drawable.paypal_qrc_activation_2
            ),
            ActivationPagerItem(
                R.string.paypal_qrc_activation_carousel_text3,
                R.drawable.paypal_qrc_activation_3
            ),
            ActivationPagerItem(
                infoProvider.activationCarouselText4,
                R.drawable.paypal_qrc_activation_4
            )
        ))
}
