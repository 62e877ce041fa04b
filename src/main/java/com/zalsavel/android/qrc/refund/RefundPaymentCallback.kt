/*
 * Turns the Result of a refund request into a call to onSuccess with the refunded payment or to
 * onFailure with a RefundFailureReason. The first pass sends a successful payload to its callback
 * and turns thrown exceptions into a Result.Failure. The second pass reports any such failure,
 * including a transport Result.Failure, as NetworkError.
 */
package com.zalsavel.android.qrc.refund

import com.zalsavel.android.auth.Result
import com.zalsavel.android.qrc.network.QrcRefundPaymentResult

class RefundPaymentCallback(
    private val onSuccess: (QrcRefundedPayment) -> Unit,
    private val onFailure: (RefundFailureReason) -> Unit
) : (Result<QrcRefundPaymentResult>) -> Unit {

    override fun invoke(result: Result<QrcRefundPaymentResult>) {
        // An exception thrown while handling a successful result is treated as a failure
        val handled: Result<QrcRefundPaymentResult> = try {
            when (result) {
                is Result.Success -> {
                    val data = result.data
                    // A Success carrying neither Completed nor Failed calls no callback. If
                    // onFailure throws here, the second pass calls it again with NetworkError.
                    if (data is QrcRefundPaymentResult.Completed) {
                        onSuccess(data.payment)
                    } else if (data is QrcRefundPaymentResult.Failed) {
                        onFailure(data.reason)
                    }
                    result
                }
                is Result.Failure -> result
            }
        } catch (e: Exception) {
            Result.Failure(throwable = e)
        }
        try {
            when (handled) {
                is Result.Success -> Unit
                is Result.Failure -> {
                    onFailure(RefundFailureReason.NetworkError())
                }
            }
        } catch (e: Exception) {
            // Errors raised by the failure callback are ignored
        }
    }
}
