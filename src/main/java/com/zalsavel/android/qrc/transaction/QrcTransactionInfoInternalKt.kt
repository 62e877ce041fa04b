/*
 * Converts a failed payment-type validation into the QrcTransactionFailureReason reported to
 * callers. Amount-limit failures keep their amount, and missing settings become NotAuthenticated
 * or TechnicalError.
 */
package com.zalsavel.android.qrc.transaction

/**
 * Call only on non-Ok results: Ok has no failure reason and throws AssertionError.
 */
internal fun PaymentTypeValidator.Result.toQrcTransactionFailureReason() = when (this) {
    is PaymentTypeValidator.Result.Ok -> throw AssertionError()
    is PaymentTypeValidator.Result.AboveMaximum -> QrcTransactionFailureReason.AboveMaximum(
        amount
    )
    is PaymentTypeValidator.Result.BelowMinimum -> QrcTransactionFailureReason.BelowMinimum(
        amount
    )
    // Missing configuration is reported as not authenticated
    is PaymentTypeValidator.Result.EmptyConfigurationForCurrency,
    is PaymentTypeValidator.Result.EmptyConfigurationForPaymentType ->
        QrcTransactionFailureReason.NotAuthenticated
    is PaymentTypeValidator.Result.EmptyMaximumAmount,
    is PaymentTypeValidator.Result.EmptyMinimumAmount ->
        QrcTransactionFailureReason.TechnicalError
    is PaymentTypeValidator.Result.NotAuthenticated ->
        QrcTransactionFailureReason.NotAuthenticated
}
