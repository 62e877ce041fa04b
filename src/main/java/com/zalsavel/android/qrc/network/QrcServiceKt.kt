/*
 * Turns raw OkHttp responses from the QR code payment backend into typed Result values, and builds
 * the QrcService that makes those calls. The create functions wrap a caller's OkHttpClient with
 * its own cookie jar and with trace, idempotency and logging interceptors, then pick a platform
 * base URL and platform id for QrcServiceImpl. Each Response mapper switches on the HTTP status
 * code and reads the JSON body only for the statuses that carry data. Status outcomes come back as
 * Result.Success of a sealed result, while Result.Failure is kept for bodies that fail to parse as
 * a payment. Refund and retrieve outcomes are further narrowed into RefundFailureReason and
 * RetrieveFailureReason values.
 */
package com.zalsavel.android.qrc.network

import com.zalsavel.android.auth.Result
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.qrc.model.QrcPayment
import com.zalsavel.android.qrc.model.QrcPaymentType
import com.zalsavel.android.qrc.model.toQrcPayment as toQrcPaymentFromJson
import com.zalsavel.android.qrc.refund.RefundFailureReason
import com.zalsavel.android.qrc.refund.RetrieveFailureReason
import com.zalsavel.android.qrc.transaction.QrcSession
import com.zalsavel.android.qrc.util.InMemoryCookieJar
import com.zalsavel.android.qrc.util.getLongOrNull
import com.zalsavel.android.qrc.util.getStringOrNull
import java.io.IOException
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

private const val BASE_URL = "https://qrc_service"

/**
 * Unlike the platform paths built in create, refunds use one path that is shared by PayPal and
 * Venmo.
 */
internal const val REFUND_URL = "$BASE_URL/payments"

/**
 * Error codes that the refund endpoint returns in the "error" field of a 400 body.
 * toRefundFailureReason matches them by exact string equality, so any other value becomes
 * TechnicalError.
 */
private const val REFUND_RESULT_INVALID_TOKEN = "#InvalidToken"
private const val REFUND_RESULT_ALREADY_REFUNDED = "#AlreadyRefunded"
private const val REFUND_RESULT_FAILED = "#RefundFailed"
private const val REFUND_RESULT_BLOCKED_BY_ACQUIRER = "#RefundNotApprovedByAcquirer"
private const val REFUND_RESULT_INTERNAL_ERROR = "#RefundUnknownError"
private const val REFUND_RESULT_PARTIAL_NOT_ALLOWED = "#RefundOnlyFullAmoutAllowed"
private const val REFUND_RESULT_EXPIRED = "#RefundDateExpired"
private const val REFUND_RESULT_INSUFFICIENT_FUNDS = "#RefundInsufficientFunds"
private const val REFUND_RESULT_TOO_HIGH = "#RefundAmountExceedOriginalAmount"

/**
 * The same id is given to both the trace interceptor and the idempotency interceptor, so both work
 * from one id for every request this service makes.
 */
fun QrcService.Companion.create(
    qrcPaymentType: QrcPaymentType,
    id: UUID,
    okHttpClient: OkHttpClient,
    log: Log
): QrcService {
    // newBuilder keeps the caller's settings and shares its connection pool and dispatcher, while
    // the new cookie jar and interceptors apply only to this client. Application interceptors run
    // in the order they are added, so the logger runs after the other two and sees the request as
    // they leave it.
    val client = okHttpClient.newBuilder()
        .cookieJar(InMemoryCookieJar())
        .addInterceptor(TraceInterceptor(id))
        .addInterceptor(IdempotencyInterceptor(id))
        .addInterceptor(LoggerInterceptor(log.get("QrcService")))
        .build()

    // Delegates to the overload below, which only chooses the URL and platform id. Callers that
    // use that overload directly with their own client get none of these interceptors.
    return create(qrcPaymentType, client)
}

fun QrcService.Companion.create(qrcPaymentType: QrcPaymentType, httpClient: OkHttpClient): QrcService {
    // Both when expressions are exhaustive over QrcPaymentType, so a new type fails to compile
    // until it gets a path and a platform id here.
    val baseUrl = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "$BASE_URL/paypal"
        QrcPaymentType.Venmo -> "$BASE_URL/venmo"
    }

    val platformId = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "PAYPAL"
        QrcPaymentType.Venmo -> "VENMO"
    }

    return QrcServiceImpl(baseUrl, platformId, httpClient)
}

internal fun Response.toActivateOrganizationResult(): Result<QrcActivateOrganizationResult> {
    return when (code) {
        // The location header value is kept in Activating. A 202 without that header is treated as
        // BackendError.
        202 -> headers["location"]?.let {
            Result.Success(
                QrcActivateOrganizationResult.Activating(
                    it
                )
            )
        } ?: Result.Success(QrcActivateOrganizationResult.BackendError)
        // 403 and 422 must stay above the 400..499 range, because when takes the first matching
        // branch. Any other 4xx, such as 400 or 409, is SellerDataError; everything else,
        // including 5xx and unexpected 2xx, is BackendError.
        403 -> Result.Success(QrcActivateOrganizationResult.FeatureNotEnabled)
        422 -> Result.Success(QrcActivateOrganizationResult.InvalidInputFormat)
        in 400..499 -> Result.Success(QrcActivateOrganizationResult.SellerDataError)
        else -> Result.Success(QrcActivateOrganizationResult.BackendError)
    }
}

internal fun Response.toCancelInStoreSessionResult(): Result<QrcCancelInStoreSessionResult> {
    return when (code) {
        // Only 201 counts as cancelled. Any other status, including 200 or 204, falls through to
        // UnknownCode.
        201 -> {
            Result.Success(QrcCancelInStoreSessionResult.SessionCancelled)
        }
        403 -> {
            Result.Success(QrcCancelInStoreSessionResult.FeatureNotEnabledOrMissingPermission)
        }
        404 -> {
            Result.Success(QrcCancelInStoreSessionResult.NotFound)
        }
        else -> {
            Result.Success(QrcCancelInStoreSessionResult.UnknownCode)
        }
    }
}

internal fun Response.toCheckActivationResult(): Result<QrcCheckActivationResult> {
    return when (code) {
        204 -> Result.Success(QrcCheckActivationResult.Activated)
        403 -> Result.Success(QrcCheckActivationResult.FeatureNotEnabled)
        404 -> Result.Success(QrcCheckActivationResult.NotFound)
        // 408 and 504 both mean Retry and must come before the 400..499 range. 504 needs its own
        // branch because every other 5xx ends in BackendError.
        408 -> Result.Success(QrcCheckActivationResult.Retry)
        504 -> Result.Success(QrcCheckActivationResult.Retry)
        in 400..499 -> Result.Success(QrcCheckActivationResult.SellerDataError)
        else -> Result.Success(QrcCheckActivationResult.BackendError)
    }
}


internal fun Response.toCreateInStoreSessionResult(): Result<QrcCreateInStoreSessionResult> {
    return when (code) {
        201 -> {
            // A 201 needs both the location header and a body. If either is missing, the let chain
            // yields null and the elvis below gives BackendError.
            headers["location"]?.let { location ->
                body
                    ?.let {
                        // org.json throws JSONException on a malformed body. Nothing here catches
                        // it, so it reaches the caller; a missing "rel" object is a BackendError.
                        JSONObject(it.string()).let { json ->
                            val qrcSessionUUID = json.getStringOrNull("qrcSessionUuid")
                                ?: return Result.Success(
                                    QrcCreateInStoreSessionResult.BackendError
                                )
                            // As with qrcSessionUuid above, each required field returns from the
                            // whole function, so the first absent one among qrcSessionUuid,
                            // qrcPayload, amount and rel.wssUrl ends parsing with BackendError.
                            val qrcPayload = json.getStringOrNull("qrcPayload")
                                ?: return Result.Success(
                                    QrcCreateInStoreSessionResult.BackendError
                                )
                            val amount = json.getLongOrNull("amount")
                                ?: return Result.Success(
                                    QrcCreateInStoreSessionResult.BackendError
                                )
                            // optJSONObject also returns null when rel is present but is not an
                            // object, which likewise ends in BackendError.
                            val wssUrl =
                                json.optJSONObject("rel")?.getStringOrNull("wssUrl")
                                    ?: return Result.Success(
                                        QrcCreateInStoreSessionResult.BackendError
                                    )
                            // The session joins the body fields with the location value taken from
                            // the response headers.
                            Result.Success(
                                QrcCreateInStoreSessionResult.SessionCreated(
                                    QrcSession(
                                        qrcSessionUUID,
                                        qrcPayload,
                                        amount,
                                        location,
                                        wssUrl
                                    )
                                )
                            )
                        }
                    }
            } ?: Result.Success(QrcCreateInStoreSessionResult.BackendError)
        }
        403 -> {
            Result.Success(QrcCreateInStoreSessionResult.FeatureNotEnabledOrMissingPermission)
        }
        404 -> {
            Result.Success(QrcCreateInStoreSessionResult.MerchantNotFound)
        }
        409 -> {
            Result.Success(QrcCreateInStoreSessionResult.ActivationNotCompleted)
        }
        422 -> {
            Result.Success(
                if (toViolations().contains("BLANK_PRODUCT_NAME")) {
                    QrcCreateInStoreSessionResult.NoProductName
                } else {
                    QrcCreateInStoreSessionResult.InvalidInputFormat
                }
            )
        }
        in 400..499 -> {
            Result.Success(QrcCreateInStoreSessionResult.SellerDataError)
        }
        else -> {
            Result.Success(QrcCreateInStoreSessionResult.BackendError)
        }
    }
}

private fun Response.toViolations(): List<String> {
    // Reading or parsing errors are absorbed by runCatching and become null. A missing violations
    // array then makes the function return an empty list.
    val json = body?.let { runCatching { JSONObject(it.string()) }.getOrNull() }
    val list = json?.optJSONArray("violations")?.let { toJSONObjectList(it) } ?: return emptyList()

    // Violations without a developerMessage are dropped instead of failing the lookup.
    return list.mapNotNull { it.getStringOrNull("developerMessage") }
}

/**
 * Copies the array into a Kotlin list by index so that collection operators like mapNotNull can be
 * used on it.
 */
private fun toJSONObjectList(jsonArray: JSONArray): List<JSONObject> {
    val jsonObjects = mutableListOf<JSONObject>()
    for (i in 0 until jsonArray.length()) {
        jsonObjects.add(jsonArray.optJSONObject(i))
    }
    return jsonObjects
}

internal fun Response.toGetActivationStateResult(): Result<QrcActivationStateResult> {
    return when (code) {
        204 -> {
            Result.Success(QrcActivationStateResult.Activated)
        }
        // Only 204 and 409 carry meaning for this call. Every other status, errors included, is
        // reported as UnknownCode.
        409 -> {
            Result.Success(QrcActivationStateResult.NotActivated)
        }
        else -> {
            Result.Success(QrcActivationStateResult.UnknownCode)
        }
    }
}

internal fun Response.toInStoreSessionResult(): Result<QrcGetInStoreSessionResult> {
    val body = this.body
    // Only a 200 with a body is parsed as a payment. A 200 without a body drops into the status
    // switch below, matches none of its branches and becomes BackendError.
    return if (code == 200 && body != null) {
        // A parse error comes back from toQrcPayment as Result.Failure and is passed on unchanged,
        // so a malformed payment body yields Failure here rather than BackendError.
        val payment = body.toQrcPayment()
        try {
            when (payment) {
                is Result.Success -> Result.Success(
                    QrcGetInStoreSessionResult.Completed(
                        payment.data
                    )
                )
                is Result.Failure -> payment
            }
        } catch (e: Exception) {
            Result.Failure(throwable = e)
        }
    } else {
        when (code) {
            403 -> Result.Success(QrcGetInStoreSessionResult.FeatureNotEnabledOrMissingPermission)
            404 -> Result.Success(QrcGetInStoreSessionResult.NotFound)
            in 400..499 -> Result.Success(QrcGetInStoreSessionResult.SellerDataError)
            else -> Result.Success(QrcGetInStoreSessionResult.BackendError)
        }
    }
}

private fun ResponseBody.toQrcPayment(): Result<QrcPayment> {
    val parsed = runCatching {
        // runCatching also catches an IOException that string() raises while reading the body, so
        // read errors and parse errors both become Result.Failure carrying that exception.
        JSONObject(string()).toQrcPaymentFromJson()
    }
    val payment = parsed.getOrNull()
    val exception = parsed.exceptionOrNull()

    // The last branch covers a conversion that returns null without throwing, which is reported as
    // a bare IOException.
    return when {
        payment != null -> Result.Success(payment)
        exception != null -> Result.Failure(throwable = exception)
        else -> Result.Failure(throwable = IOException())
    }
}

/**
 * Completed is matched before anything reaches toRetrieveFailureReason, so that function's
 * Completed branch is not reached from here. A Failure from parsing passes through as it is.
 */
internal fun Result<QrcGetInStoreSessionResult>.toQrcRetrievePaymentResult(): Result<QrcRetrievePaymentResult> {
    return try {
        when (this) {
            is Result.Success -> Result.Success(
                when (val result = data) {
                    is QrcGetInStoreSessionResult.Completed -> {
                        QrcRetrievePaymentResult.Completed(
                            result.payment
                        )
                    }
                    else -> {
                        QrcRetrievePaymentResult.Failed(
                            result.toRetrieveFailureReason()
                        )
                    }
                }
            )
            is Result.Failure -> this
        }
    } catch (e: Exception) {
        Result.Failure(throwable = e)
    }
}

internal fun Response.toRefundPaymentResult(): Result<QrcRefundPaymentResult> {
    val body = this.body
    // Has the same shape as toInStoreSessionResult, but every non-200 status, and a 200 without a
    // body, becomes Result.Success wrapping Failed. Callers must therefore check the inner value
    // and not only for Success.
    return if (code == 200 && body != null) {
        val payment = body.toQrcPayment()
        try {
            when (payment) {
                is Result.Success -> Result.Success(
                    QrcRefundPaymentResult.Completed(
                        payment.data
                    )
                )
                is Result.Failure -> payment
            }
        } catch (e: Exception) {
            Result.Failure(throwable = e)
        }
    } else {
        when (code) {
            // Only a 400 body is read for an error code. With no body it falls back to
            // TechnicalError, as every status other than 404 does.
            400 -> Result.Success(
                body?.let {
                    QrcRefundPaymentResult.Failed(
                        it.toRefundFailureReason()
                    )
                } ?: QrcRefundPaymentResult.Failed(
                    RefundFailureReason.TechnicalError()
                )
            )
            404 -> Result.Success(
                QrcRefundPaymentResult.Failed(
                    RefundFailureReason.NotFound()
                )
            )
            else -> Result.Success(
                QrcRefundPaymentResult.Failed(
                    RefundFailureReason.TechnicalError()
                )
            )
        }
    }
}


private fun ResponseBody.toRefundFailureReason(): RefundFailureReason {
    val json = runCatching { JSONObject(string()) }
    // get throws when the "error" key is absent. mapCatching turns that, or a parse failure from
    // the line above, into a failure that getOrNull makes null, which lands in the else branch.
    // For example, {"error":"#RefundDateExpired"} gives RefundExpired, while {} or a body that is
    // not JSON gives TechnicalError.
    val result = json.mapCatching { it.get("error") }.getOrNull()
    return when (result) {
        REFUND_RESULT_FAILED -> RefundFailureReason.Failed()
        REFUND_RESULT_ALREADY_REFUNDED -> RefundFailureReason.AlreadyRefunded()
        // Two server codes share a reason: acquirer refusal gives the same Failed as a plain
        // refund failure, and the unknown-error code below gives the same TechnicalError as the
        // fallback.
        REFUND_RESULT_BLOCKED_BY_ACQUIRER -> RefundFailureReason.Failed()
        REFUND_RESULT_EXPIRED -> RefundFailureReason.RefundExpired()
        REFUND_RESULT_INVALID_TOKEN -> RefundFailureReason.NotAuthorized()
        REFUND_RESULT_PARTIAL_NOT_ALLOWED -> RefundFailureReason.PartialRefundNotSupported()
        REFUND_RESULT_INSUFFICIENT_FUNDS -> RefundFailureReason.InsufficientFunds()
        REFUND_RESULT_INTERNAL_ERROR -> RefundFailureReason.TechnicalError()
        REFUND_RESULT_TOO_HIGH -> RefundFailureReason.AmountTooHigh()
        else -> RefundFailureReason.TechnicalError()
    }
}

/**
 * Throws AssertionError for Completed, which toQrcRetrievePaymentResult filters out first. Both
 * FeatureNotEnabledOrMissingPermission and SellerDataError map to NotAuthorized, and the
 * exhaustive when stops compiling if a new subtype is added.
 */
private fun QrcGetInStoreSessionResult.toRetrieveFailureReason(): RetrieveFailureReason {
    return when (this) {
        is QrcGetInStoreSessionResult.BackendError -> RetrieveFailureReason.TechnicalError()
        is QrcGetInStoreSessionResult.Completed -> throw AssertionError()
        is QrcGetInStoreSessionResult.FeatureNotEnabledOrMissingPermission -> RetrieveFailureReason.NotAuthorized()
        is QrcGetInStoreSessionResult.NotFound -> RetrieveFailureReason.NotFound()
        is QrcGetInStoreSessionResult.SellerDataError -> RetrieveFailureReason.NotAuthorized()
    }
}

/**
 * Maps each retrieve failure to the refund failure of the same name. Because this is an exhaustive
 * when expression, it stops compiling if RetrieveFailureReason gains a subtype.
 */
fun RetrieveFailureReason.toRefundFailureReason(): RefundFailureReason {
    return when (this) {
        is RetrieveFailureReason.NetworkError -> RefundFailureReason.NetworkError()
        is RetrieveFailureReason.NotAuthenticated -> RefundFailureReason.NotAuthenticated()
        is RetrieveFailureReason.NotAuthorized -> RefundFailureReason.NotAuthorized()
        is RetrieveFailureReason.NotFound -> RefundFailureReason.NotFound()
        is RetrieveFailureReason.TechnicalError -> RefundFailureReason.TechnicalError()
    }
}

/**
 * The inner call resolves to OkHttp's String.toRequestBody because the receiver is a String, not a
 * JSONObject. toString gives compact JSON, which is sent with a UTF-8 JSON media type.
 */
internal fun JSONObject.toRequestBody(): RequestBody = toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
