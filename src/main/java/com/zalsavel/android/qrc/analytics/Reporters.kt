/*
 * Defines the analytics reporters of the QR code payment flow and the internal factories that
 * build them from ids, a payment type and an Analytics sink. Each reporter interface, and the
 * adapter class, has an empty companion object, so its factory is an extension called as
 * Type.create(...). Only the activation reporter declares events: each of its methods becomes one
 * Gdp.Event tagged with the payment type and the activation id. The other reporter interfaces
 * declare no methods, and TransactionAnalyticsAdapter holds a transaction reporter and a herd
 * reporter together.
 */
package com.zalsavel.android.qrc.analytics

import com.zalsavel.android.qrc.activation.QrcActivationFailureReason
import com.zalsavel.android.qrc.model.QrcPaymentType
import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.analytics.Gdp
import com.zalsavel.payments.android.core.AppInfo
import java.util.UUID
import org.json.JSONObject

/** What happens on the activation screen, sent through [Analytics] under the activation's id. */
interface ActivationAnalyticsReporter {
    /**
     * Each method sends one event whose action name is fixed in create and need not match the
     * method name, e.g. reportTogged sends "Toggled".
     */
    fun reportFeatureFlagMissing()
    fun reportActivationError(reason: QrcActivationFailureReason)
    fun reportActivationCompleted()
    fun reportTogged(enabled: Boolean)
    fun reportScreenOpen()
    fun reportStartPagerScroll()
    fun reportShowPagerLastPage()
    fun reportReportBottomSheetExpanded()
    fun reportClickedReadMore()
    fun reportClickedGeneralTerms()
    fun reportClickedPaymentsTerms()
    fun reportClickedPrivacyTerms()
    fun reportClickedActivate()
    fun reportScreenClosed()

    /**
     * Exists only so create can be declared as an extension on it and called on the interface
     * name.
     */
    companion object
}

/**
 * Each call returns a new reporter bound to one activation id and payment type.
 */
internal fun ActivationAnalyticsReporter.Companion.create(
    activationId: UUID,
    paymentType: QrcPaymentType,
    appInfo: AppInfo,
    analytics: Analytics
): ActivationAnalyticsReporter = object : ActivationAnalyticsReporter {
    // Sends the fixed strings "QrcPayments" and "Activation", the payment type's string form and
    // the action. put adds activationId to the given object and returns that same object, so
    // Toggled carries {"enabled": true, "activationId": "<uuid>"}. The default JSONObject() is
    // evaluated anew on each call, so properties never carry over between events.
    private fun report(action: String, properties: JSONObject = JSONObject()) = analytics.dispatch(
        Gdp.Event("QrcPayments", paymentType.toString(), "Activation", action, properties.put("activationId", activationId.toString()))
    )

    override fun reportFeatureFlagMissing() = report("FeatureFlagMissing")
    // The reason is sent as the simple name of its runtime class, so renaming a
    // QrcActivationFailureReason subclass changes the reported value.
    override fun reportActivationError(reason: QrcActivationFailureReason) =
        report("ActivationFailed", JSONObject().put("reason", reason::class.java.simpleName))
    override fun reportActivationCompleted() = report("ActivationCompleted")
    // The flag travels as a JSON boolean under "enabled", next to the activation id.
    override fun reportTogged(enabled: Boolean) = report("Toggled", JSONObject().put("enabled", enabled))
    override fun reportScreenOpen() = report("ScreenOpened")
    override fun reportStartPagerScroll() = report("PagerScrolled")
    override fun reportShowPagerLastPage() = report("PagerLastPageShown")
    override fun reportReportBottomSheetExpanded() = report("BottomSheetExpanded")
    override fun reportClickedReadMore() = report("ReadMoreClicked")
    override fun reportClickedGeneralTerms() = report("GeneralTermsClicked")
    override fun reportClickedPaymentsTerms() = report("PaymentTermsClicked")
    override fun reportClickedPrivacyTerms() = report("PrivacyTermsClicked")
    override fun reportClickedActivate() = report("ActivateClicked")
    override fun reportScreenClosed() = report("ScreenClosed")
}

/** Reporters of the payment, payment info and refund screens. */
interface TransactionAnalyticsReporter {
    companion object
}

interface HerdAnalyticsReporter {
    companion object
}

interface PaymentInfoAnalyticsReporter {
    companion object
}

interface RefundAnalyticsReporter {
    companion object
}

/** Holds a transaction's reporters. */
class TransactionAnalyticsAdapter internal constructor(
    internal val analyticsReporter: TransactionAnalyticsReporter,
    internal val herdAnalyticsReporter: HerdAnalyticsReporter
) {
    companion object
}

/**
 * Does the same as the internal constructor, in the Companion.create form the reporters use.
 */
internal fun TransactionAnalyticsAdapter.Companion.create(
    analyticsReporter: TransactionAnalyticsReporter,
    herdAnalyticsReporter: HerdAnalyticsReporter
) = TransactionAnalyticsAdapter(analyticsReporter, herdAnalyticsReporter)

internal fun TransactionAnalyticsReporter.Companion.create(
    transactionId: UUID,
    paymentType: QrcPaymentType,
    appInfo: AppInfo,
    analytics: Analytics
): TransactionAnalyticsReporter = object : TransactionAnalyticsReporter {}

internal fun HerdAnalyticsReporter.Companion.create(paymentType: QrcPaymentType, analytics: Analytics): HerdAnalyticsReporter =
    object : HerdAnalyticsReporter {}

internal fun PaymentInfoAnalyticsReporter.Companion.create(
    transactionId: UUID,
    paymentType: QrcPaymentType,
    appInfo: AppInfo,
    analytics: Analytics
): PaymentInfoAnalyticsReporter = object : PaymentInfoAnalyticsReporter {}

internal fun RefundAnalyticsReporter.Companion.create(
    transactionId: UUID,
    paymentType: QrcPaymentType,
    appInfo: AppInfo,
    analytics: Analytics
): RefundAnalyticsReporter = object : RefundAnalyticsReporter {}
