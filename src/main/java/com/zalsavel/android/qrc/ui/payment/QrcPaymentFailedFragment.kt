/*
 * Specialises the shared failed screen for QR code payments. It supplies the QR payment string set
 * and closes the whole hosting activity when the screen is dismissed. The resource object maps
 * every text the failed screen asks for to a qrc_payment_failed string resource, so changing a
 * wording means editing the string resource rather than this code.
 */
package com.zalsavel.android.qrc.ui.payment

import com.zalsavel.android.qrc.sdk.api.R

/**
 * The failed view of the QR payment screen; dismissing it closes the screen.
 */
internal class QrcPaymentFailedFragment : FailedFragment() {
    override val fragmentResources: FailedFragmentResources = QrcPaymentFailedFragmentResources

    override fun onDismissButtonClicked() {
        // Finishes the host activity instead of popping this fragment. The Venmo payment screen
        // sets no result on failure, so its caller receives RESULT_CANCELED.
        requireActivity().finish()
    }
}

internal object QrcPaymentFailedFragmentResources : FailedFragmentResources {
    override val dismissButton = R.string.qrc_payment_failed_dismiss
    override val cancelledTitle = R.string.qrc_payment_failed_cancelled_title
    override val noInternetConnectionTitle = R.string.qrc_payment_failed_no_internet_title
    override val productWithoutDescriptionTitle = R.string.qrc_payment_failed_product_without_description_title
    override val previouslyTimeoutTitle = R.string.qrc_payment_failed_timeout_title
    override val locationFetchingTitle = R.string.qrc_payment_failed_location_title
    override val onboardingNotCompletedTitle = R.string.qrc_payment_failed_onboarding_title
    override val technicalErrorTitle = R.string.qrc_payment_failed_technical_error_title
    override val cancelledByCustomerBody = R.string.qrc_payment_failed_cancelled_by_customer_body
    override val noInternetConnectionSubTitle = R.string.qrc_payment_failed_no_internet_body
    override val productWithoutDescriptionBody = R.string.qrc_payment_failed_product_without_description_body
    override val previouslyTimeoutBody = R.string.qrc_payment_failed_timeout_body
    override val onboardingNotCompletedBody = R.string.qrc_payment_failed_onboarding_body
    override val technicalErrorBody = R.string.qrc_payment_failed_technical_error_body
}
