/*
 * States handed to the payment failed screen: only Failed, carrying the transaction's reason.
 */
package com.zalsavel.android.qrc.ui.payment

import com.zalsavel.android.qrc.transaction.QrcTransactionFailureReason

sealed class QrcPaymentState {
    data class Failed(val reason: QrcTransactionFailureReason) : QrcPaymentState()
}
