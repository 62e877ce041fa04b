/*
 * Maps the Result of a payment lookup onto onSuccess with the retrieved payment or onFailure with
 * a RetrieveFailureReason, following the same two-pass flow as the refund callback. The payload is
 * dispatched with exceptions caught, then NetworkError is reported for any failure.
 */
package com.zalsavel.android.qrc.refund

import com.zalsavel.android.auth.Result
import com.zalsavel.android.qrc.network.QrcRetrievePaymentResult

class RetrievePaymentCallback(
    private val onSuccess: (QrcRetrievedPayment) -> Unit,
    private val onFailure: (RetrieveFailureReason) -> Unit
) : (Result<QrcRetrievePaymentResult>) -> Unit {

    override fun invoke(result: Result<QrcRetrievePaymentResult>) {
        // An exception thrown while handling a successful result is treated as a failure
        val handled: Result<QrcRetrievePaymentResult> = try {
            when (result) {
                is Result.Success -> {
                    val data = result.data
                    if (data is QrcRetrievePaymentResult.Completed) {
                        onSuccess(data.payment)
                    } else if (data is QrcRetrievePaymentResult.Failed) {
                        onFailure(data.reason)
                    }
                    // Returning the original Success keeps the second pass silent. A Failed
                    // payload therefore gives one onFailure call unless that call throws, and a
                    // payload of any other type gives no callback.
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
                    onFailure(RetrieveFailureReason.NetworkError())
                }
            }
        } catch (e: Exception) {
            // Errors raised by the failure callback are ignored
        }
    }
}
