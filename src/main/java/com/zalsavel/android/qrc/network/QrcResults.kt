/*
 * Declares the sealed outcomes of the QR code backend calls, one hierarchy per call: activating an
 * organization, checking and reading activation state, creating, reading and cancelling an
 * in-store session, and refunding or retrieving a payment. Success cases carry their data (the ack
 * string, the session, the payment), and failures are singleton objects. Because each hierarchy is
 * sealed, a when over it can be exhaustive, so adding a case stops such whens from compiling until
 * they handle it.
 */
package com.zalsavel.android.qrc.network

import com.zalsavel.android.qrc.model.QrcPayment
import com.zalsavel.android.qrc.refund.QrcRefundedPayment
import com.zalsavel.android.qrc.refund.QrcRetrievedPayment
import com.zalsavel.android.qrc.refund.RefundFailureReason
import com.zalsavel.android.qrc.refund.RetrieveFailureReason
import com.zalsavel.android.qrc.transaction.QrcSession

/**
 * Only Activating carries data; every other case is a singleton object, so is and == both match
 * it.
 */
sealed class QrcActivateOrganizationResult {
    /** [ack] is the URL to poll until the activation is done. */
    class Activating(val ack: String) : QrcActivateOrganizationResult()
    object BackendError : QrcActivateOrganizationResult()
    object FeatureNotEnabled : QrcActivateOrganizationResult()
    object InvalidInputFormat : QrcActivateOrganizationResult()
    object SellerDataError : QrcActivateOrganizationResult()
}

/**
 * Cancelling reports no data on success, only which of the four outcomes occurred.
 */
sealed class QrcCancelInStoreSessionResult {
    object SessionCancelled : QrcCancelInStoreSessionResult()
    object FeatureNotEnabledOrMissingPermission : QrcCancelInStoreSessionResult()
    object NotFound : QrcCancelInStoreSessionResult()
    object UnknownCode : QrcCancelInStoreSessionResult()
}

sealed class QrcCheckActivationResult {
    object Activated : QrcCheckActivationResult()
    object FeatureNotEnabled : QrcCheckActivationResult()
    object NotFound : QrcCheckActivationResult()
    object Retry : QrcCheckActivationResult()
    object SellerDataError : QrcCheckActivationResult()
    object BackendError : QrcCheckActivationResult()
}

/**
 * SessionCreated is the only case with data; the seven failure cases let the caller tell input,
 * permission, activation and backend problems apart.
 */
sealed class QrcCreateInStoreSessionResult {
    class SessionCreated(val session: QrcSession) : QrcCreateInStoreSessionResult()
    object BackendError : QrcCreateInStoreSessionResult()
    object FeatureNotEnabledOrMissingPermission : QrcCreateInStoreSessionResult()
    object MerchantNotFound : QrcCreateInStoreSessionResult()
    object ActivationNotCompleted : QrcCreateInStoreSessionResult()
    object NoProductName : QrcCreateInStoreSessionResult()
    object InvalidInputFormat : QrcCreateInStoreSessionResult()
    object SellerDataError : QrcCreateInStoreSessionResult()
}

sealed class QrcActivationStateResult {
    object Activated : QrcActivationStateResult()
    object NotActivated : QrcActivationStateResult()
    object UnknownCode : QrcActivationStateResult()
}

sealed class QrcGetInStoreSessionResult {
    class Completed(val payment: QrcPayment) : QrcGetInStoreSessionResult()
    object FeatureNotEnabledOrMissingPermission : QrcGetInStoreSessionResult()
    object NotFound : QrcGetInStoreSessionResult()
    object SellerDataError : QrcGetInStoreSessionResult()
    object BackendError : QrcGetInStoreSessionResult()
}

/**
 * Refund and retrieval fold all failures into one Failed case whose reason is its own sealed type,
 * unlike the hierarchies above, which list each failure as an object.
 */
sealed class QrcRefundPaymentResult {
    class Completed(val payment: QrcRefundedPayment) : QrcRefundPaymentResult()
    class Failed(val reason: RefundFailureReason) : QrcRefundPaymentResult()
}

sealed class QrcRetrievePaymentResult {
    class Completed(val payment: QrcRetrievedPayment) : QrcRetrievePaymentResult()
    class Failed(val reason: RetrieveFailureReason) : QrcRetrievePaymentResult()
}
