/*
 * Reasons an activation attempt failed, carried by the failed state of both the public and the
 * internal activation manager.
 */
package com.zalsavel.android.qrc.activation

sealed class QrcActivationFailureReason {
    object LocationFetchFailed : QrcActivationFailureReason()
    object NetworkError : QrcActivationFailureReason()
    object BackendError : QrcActivationFailureReason()
    object TechnicalError : QrcActivationFailureReason()
    object FeatureNotEnabled : QrcActivationFailureReason()
}
