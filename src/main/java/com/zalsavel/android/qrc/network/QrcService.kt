/*
 * Declares the asynchronous QR-code payment operations: onboarding and activation checks,
 * creating, polling, cancelling and retrieving in-store sessions, and refunds. Each method returns
 * nothing and delivers its outcome through a callback as a Result, so callers handle success and
 * failure there rather than through exceptions or return values.
 */
package com.zalsavel.android.qrc.network

import com.zalsavel.android.auth.Result
import com.zalsavel.android.qrc.model.QrcCheckout
import com.zalsavel.android.qrc.model.QrcCoordinates

import java.util.Currency

interface QrcService {
    fun activateOrganization(coordinates: QrcCoordinates, callback: (Result<QrcActivateOrganizationResult>) -> Unit)
    fun cancelInStoreSession(id: String, callback: (Result<QrcCancelInStoreSessionResult>) -> Unit)
    fun checkActivation(ack: String, callback: (Result<QrcCheckActivationResult>) -> Unit)
    fun createInStoreSession(
        checkout: QrcCheckout,
        coordinates: QrcCoordinates,
        currency: Currency,
        callback: (Result<QrcCreateInStoreSessionResult>) -> Unit
    )

    fun getActivationState(organization: String, callback: (Result<QrcActivationStateResult>) -> Unit)
    fun getInStoreSessionResult(ack: String, callback: (Result<QrcGetInStoreSessionResult>) -> Unit)
    fun refundPaymentByReference(
        paymentUuid: String,
        amount: Long,
        callback: (Result<QrcRefundPaymentResult>) -> Unit
    )

    fun retrievePaymentByReference(reference: String, callback: (Result<QrcRetrievePaymentResult>) -> Unit)

    /**
     * The empty companion object gives a receiver for companion extension functions on QrcService.
     */
    companion object
}
