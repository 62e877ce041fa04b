/*
 * Lists the string resource ids a failed screen needs: a dismiss label plus a title and a body for
 * each of its cases. An implementation supplies one id per property, as
 * QrcPaymentFailedFragmentResources does for the QR payment screen.
 */
package com.zalsavel.android.qrc.ui.payment

import androidx.annotation.StringRes

/**
 * String resource ids of the payment failed screen.
 */
internal interface FailedFragmentResources {
    @get:StringRes val dismissButton: Int
    @get:StringRes val cancelledTitle: Int
    @get:StringRes val noInternetConnectionTitle: Int
    @get:StringRes val productWithoutDescriptionTitle: Int
    @get:StringRes val previouslyTimeoutTitle: Int
    @get:StringRes val locationFetchingTitle: Int
    @get:StringRes val onboardingNotCompletedTitle: Int
    @get:StringRes val technicalErrorTitle: Int
    @get:StringRes val cancelledByCustomerBody: Int
    @get:StringRes val noInternetConnectionSubTitle: Int
    @get:StringRes val productWithoutDescriptionBody: Int
    @get:StringRes val previouslyTimeoutBody: Int
    @get:StringRes val onboardingNotCompletedBody: Int
    @get:StringRes val technicalErrorBody: Int
}
