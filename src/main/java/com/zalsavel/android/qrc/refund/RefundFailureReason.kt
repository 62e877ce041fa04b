/*
 * Names refund and retrieval results as plain QrcPayment aliases and lists the reasons each can
 * fail. The reasons are classes rather than objects, so each failure is a fresh instance: match
 * them with is, since == compares identity and two NotFound() instances are never equal.
 */
package com.zalsavel.android.qrc.refund

import com.zalsavel.android.qrc.model.QrcPayment

/**
 * A typealias adds no type of its own, so any QrcPayment is accepted where a QrcRefundedPayment is
 * expected.
 */
typealias QrcRefundedPayment = QrcPayment

typealias QrcRetrievedPayment = QrcPayment

sealed class RefundFailureReason {
    class TechnicalError : RefundFailureReason()
    class NotFound : RefundFailureReason()
    class Failed : RefundFailureReason()
    class AlreadyRefunded : RefundFailureReason()
    class RefundExpired : RefundFailureReason()
    class NotAuthorized : RefundFailureReason()
    class PartialRefundNotSupported : RefundFailureReason()
    class InsufficientFunds : RefundFailureReason()
    class AmountTooHigh : RefundFailureReason()
    class NetworkError : RefundFailureReason()
    class NotAuthenticated : RefundFailureReason()
}

sealed class RetrieveFailureReason {
    class NetworkError : RetrieveFailureReason()
    class NotAuthenticated : RetrieveFailureReason()
    class NotAuthorized : RetrieveFailureReason()
    class NotFound : RetrieveFailureReason()
    class TechnicalError : RetrieveFailureReason()
}
