/*
 * Gives the shared activation view model its Venmo dependencies. Each one is looked up lazily in
 * the global context under the Venmo namespace that VenmoQrcSDK.init registers, so init must have
 * run before first use.
 */
package com.zalsavel.android.qrc.venmo.ui.activation

import com.zalsavel.android.qrc.activation.QrcActivationManager
import com.zalsavel.android.qrc.analytics.ActivationAnalyticsReporter
import com.zalsavel.android.qrc.model.QrcPaymentType
import com.zalsavel.android.qrc.ui.activation.QrcActivationViewModel
import com.zalsavel.android.qrc.util.UUIDFactory
import com.zalsavel.android.qrc.venmo.activation.VenmoQrcInfoProvider
import com.zalsavel.android.sdk.core.context.KeyTag
import com.zalsavel.android.sdk.core.context.ZettleGlobalContext

internal class VenmoQrcActivationViewModel : QrcActivationViewModel() {

    private val tag = QrcPaymentType.Venmo.toString()

    /**
     * The factory reads the first parameter as the activation id. A new UUID is made on first
     * access, so each view model instance reports under its own activation id.
     */
    override val activationReporter: ActivationAnalyticsReporter by lazy {
        ZettleGlobalContext.get(
            KeyTag(ActivationAnalyticsReporter::class.java, tag)
        ) {
            listOf(UUIDFactory.createUUID1())
        }
    }

    /**
     * Returns the public API that init registered as a single, so this is the same manager the SDK
     * getters expose.
     */
    override val activationManager: QrcActivationManager by lazy {
        ZettleGlobalContext.get<QrcActivationManager>(
            KeyTag(QrcActivationManager::class.java, tag))
    }

    override val infoProvider: VenmoQrcInfoProvider by lazy {
        ZettleGlobalContext.get<VenmoQrcInfoProvider>(KeyTag(VenmoQrcInfoProvider::class.java, tag))
    }
}
