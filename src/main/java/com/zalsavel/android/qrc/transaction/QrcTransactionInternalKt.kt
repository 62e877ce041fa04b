/*
 * Assembles QrcTransactionInternalImpl from its collaborators and maps socket errors to
 * transaction failure reasons. The production factory derives one HTTP client, adding a
 * ReferenceInterceptor when the info has a reference. It shares that client between QrcService and
 * the lazily built QrcSocket so both go through the same interceptor. The second factory takes a
 * ready service, socket and state factory, letting callers supply their own instances.
 */
package com.zalsavel.android.qrc.transaction

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.qrc.analytics.TransactionAnalyticsAdapter
import com.zalsavel.android.qrc.model.QrcPaymentType
import com.zalsavel.android.qrc.network.QrcService
import com.zalsavel.android.qrc.network.QrcSocket
import com.zalsavel.android.qrc.network.ReferenceInterceptor
import com.zalsavel.android.qrc.network.create
import com.zalsavel.payments.android.core.LocationInfo

import okhttp3.OkHttpClient

internal fun QrcTransactionInternal.Companion.create(
    qrcPaymentType: QrcPaymentType,
    info: QrcTransactionInfoInternal,
    validator: PaymentTypeValidator,
    okHttpClient: OkHttpClient,
    locationInfo: LocationInfo,
    reporterAdapter: TransactionAnalyticsAdapter,
    eventsLoop: EventsLoop,
    log: Log
): QrcTransactionInternal {
    // newBuilder leaves the passed client unchanged. With a null reference, that same client is
    // used as is.
    val okHttpClientWithReference = info.reference?.let { reference ->
        okHttpClient
            .newBuilder()
            .addInterceptor(ReferenceInterceptor(reference))
            .build()
    } ?: okHttpClient

    return QrcTransactionInternalImpl(
        info,
        validator,
        QrcService.create(qrcPaymentType, info.id, okHttpClientWithReference, log),
        {
            // The socket is created on demand by the transaction
            QrcSocket.create(
                id = info.id,
                okHttpClient = okHttpClientWithReference,
                eventsLoop = eventsLoop,
                log = log
            )
        },
        locationInfo,
        reporterAdapter,
        eventsLoop,
        log
    )
}

/**
 * Only Timeout and Cancelled keep a distinct meaning, as Timeout and CancelledByBuyer. Every other
 * socket error becomes TechnicalError.
 */
internal fun QrcSocket.ErrorType.toFailureReason(): QrcTransactionFailureReason {
    return when (this) {
        is QrcSocket.ErrorType.CaptureIssue,
        is QrcSocket.ErrorType.FailedToHandle,
        is QrcSocket.ErrorType.IllegalState,
        is QrcSocket.ErrorType.Failed,
        is QrcSocket.ErrorType.Unknown -> QrcTransactionFailureReason.TechnicalError
        is QrcSocket.ErrorType.Timeout -> QrcTransactionFailureReason.Timeout
        is QrcSocket.ErrorType.Cancelled -> QrcTransactionFailureReason.CancelledByBuyer
    }
}

internal fun QrcTransactionInternal.Companion.create(
    info: QrcTransactionInfoInternal,
    validator: PaymentTypeValidator,
    service: QrcService,
    socket: QrcSocket,
    stateFactory: (((QrcTransactionInternal.State, QrcTransactionInternal.State) -> Unit) -> MutableState<QrcTransactionInternal.State>),
    locationInfo: LocationInfo,
    eventsLoop: EventsLoop,
    log: Log,
    analytics: TransactionAnalyticsAdapter
): QrcTransactionInternal {
    return QrcTransactionInternalImpl(
        info = info,
        validator = validator,
        service = service,
        createSocket = { socket },
        locationInfo = locationInfo,
        analytics = analytics,
        eventsLoop = eventsLoop,
        log = log,
        stateFactory = stateFactory
    )
}
