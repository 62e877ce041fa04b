/*
 * Implements QrcService over OkHttp: each method builds a Request, enqueues it and returns at
 * once. On any HTTP response, whatever its status, onResponse hands the Response to a matching
 * converter. Only transport errors reach onFailure, which wraps the IOException in Result.Failure.
 * OkHttp runs these callbacks on its own background threads, so callers must switch threads before
 * touching UI. The class keeps no mutable state, and serviceType is sent only in the activation
 * body.
 */
package com.zalsavel.android.qrc.network

import com.zalsavel.android.auth.Result
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.qrc.model.QrcCheckout
import com.zalsavel.android.qrc.model.QrcCoordinates
import com.zalsavel.android.qrc.model.toJSONObject

import java.io.IOException
import java.util.Currency

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * Most paths are built under serviceUrlPlaceholder. checkActivation and getInStoreSessionResult
 * use ack as the full URL, and refunds use REFUND_URL.
 */
internal class QrcServiceImpl(
    private val serviceUrlPlaceholder: String,
    private val serviceType: String,
    private val httpClient: OkHttpClient
) : QrcService {
    override fun activateOrganization(
        coordinates: QrcCoordinates,
        callback: (Result<QrcActivateOrganizationResult>) -> Unit
    ) {
        // putOpt skips a null value, so the coordinates key would be left out if
        // coordinates.toJSONObject() returned null; serviceType is non-null and is always sent.
        val requestBody = JSONObject().apply {
            putOpt("coordinates", coordinates.toJSONObject())
            putOpt("type", serviceType)
        }
        // OkHttp's method() throws IllegalArgumentException for a POST with a null body, which is
        // why every POST here passes one.
        val request = Request.Builder()
            .method("POST", requestBody.toRequestBody())
            .url("$serviceUrlPlaceholder/onboarding/onboard/self")
            .build()
        httpClient.newCall(request).enqueue(
            object : Callback {
                // Reached for every HTTP status, including 4xx and 5xx; telling success from error
                // is up to toActivateOrganizationResult.
                override fun onResponse(call: Call, response: Response) {
                    callback(response.toActivateOrganizationResult())
                }

                override fun onFailure(call: Call, e: IOException) {
                    callback(Result.Failure(throwable = e))
                }
            }
        )
    }

    /**
     * Expression body: the function's Unit comes from enqueue. The DELETE is sent with no body.
     */
    override fun cancelInStoreSession(id: String, callback: (Result<QrcCancelInStoreSessionResult>) -> Unit) =
        httpClient.newCall(
            Request.Builder()
                .method("DELETE", null)
                .url("$serviceUrlPlaceholder/payment/$id")
                .build()
        ).enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    callback(response.toCancelInStoreSessionResult())
                }

                override fun onFailure(call: Call, e: IOException) {
                    callback(Result.Failure(throwable = e))
                }
            }
        )

    /**
     * ack is a complete URL rather than a path; url(String) throws IllegalArgumentException
     * synchronously for a malformed value, before any callback runs.
     */
    override fun checkActivation(ack: String, callback: (Result<QrcCheckActivationResult>) -> Unit) {
        val request = Request.Builder()
            .method("GET", null)
            .url(ack)
            .build()
        httpClient.newCall(request).enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    callback(response.toCheckActivationResult())
                }

                override fun onFailure(call: Call, e: IOException) {
                    callback(Result.Failure(throwable = e))
                }
            }
        )
    }

    override fun createInStoreSession(
        checkout: QrcCheckout,
        coordinates: QrcCoordinates,
        currency: Currency,
        callback: (Result<QrcCreateInStoreSessionResult>) -> Unit
    ) {
        // The body is built entirely from checkout, with coordinates and currency passed in for
        // the conversion.
        val requestBody = checkout.toJSONObject(coordinates, currency)
        val request = Request.Builder()
            .method("POST", requestBody.toRequestBody())
            .url("$serviceUrlPlaceholder/payment")
            .build()
        httpClient.newCall(request).enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    callback(response.toCreateInStoreSessionResult())
                }

                override fun onFailure(call: Call, e: IOException) {
                    callback(Result.Failure(throwable = e))
                }
            }
        )
    }

    /**
     * organization becomes the last path segment, e.g. "org1" gives a URL ending in
     * /onboarding/org1.
     */
    override fun getActivationState(organization: String, callback: (Result<QrcActivationStateResult>) -> Unit) =
        httpClient.newCall(
            Request.Builder()
                .method("GET", null)
                .url("$serviceUrlPlaceholder/onboarding/$organization")
                .build()
        ).enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    callback(response.toGetActivationStateResult())
                }

                override fun onFailure(call: Call, e: IOException) {
                    callback(Result.Failure(throwable = e))
                }
            }
        )

    /**
     * ack is again a full URL, but this call sends a POST with an empty JSON object because OkHttp
     * rejects a POST without a body.
     */
    override fun getInStoreSessionResult(ack: String, callback: (Result<QrcGetInStoreSessionResult>) -> Unit) {
        val request = Request.Builder()
            .method("POST", JSONObject().toRequestBody())
            .url(ack)
            .build()
        httpClient.newCall(request).enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    callback(response.toInStoreSessionResult())
                }

                override fun onFailure(call: Call, e: IOException) {
                    callback(Result.Failure(throwable = e))
                }
            }
        )
    }

    /**
     * Posts only the amount, a Long, to the refund endpoint for paymentUuid; e.g. paymentUuid "p1"
     * and amount 500 build the object {"amount":500} and target REFUND_URL/p1/refund.
     */
    override fun refundPaymentByReference(
        paymentUuid: String,
        amount: Long,
        callback: (Result<QrcRefundPaymentResult>) -> Unit
    ) {
        val requestBody = JSONObject().apply {
            put("amount", amount)
        }
        // Unlike the other calls, this URL is not under serviceUrlPlaceholder: refunds go to
        // /payments without the payment type's segment. The Scope.Refund tag is keyed by Scope::class.java and is read
        // back with request.tag(Scope::class.java).
        httpClient.newCall(
            Request.Builder()
                .method("POST", requestBody.toRequestBody())
                .tag(Scope::class.java, Scope.Refund)
                .url("$REFUND_URL/$paymentUuid/refund".toHttpUrl())
                .build()
        ).enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    callback(response.toRefundPaymentResult())
                }

                override fun onFailure(call: Call, e: IOException) {
                    callback(Result.Failure(throwable = e))
                }
            }
        )
    }

    /**
     * Builds the URL with HttpUrl so the reference is percent-encoded as a query parameter:
     * reference "a b" becomes ?sdkPaymentReference=a%20b. toHttpUrl throws
     * IllegalArgumentException if serviceUrlPlaceholder is not a valid http or https URL.
     */
    override fun retrievePaymentByReference(reference: String, callback: (Result<QrcRetrievePaymentResult>) -> Unit) =
        httpClient.newCall(
            Request.Builder()
                .method("GET", null)
                .url(
                    "$serviceUrlPlaceholder/payment"
                        .toHttpUrl()
                        .newBuilder()
                        .addQueryParameter("sdkPaymentReference", reference)
                        .build()
                )
                .build()
        ).enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // Parses the body with the same converter as getInStoreSessionResult, then
                    // converts that result into a QrcRetrievePaymentResult.
                    callback(response.toInStoreSessionResult().toQrcRetrievePaymentResult())
                }

                override fun onFailure(call: Call, e: IOException) {
                    callback(Result.Failure(throwable = e))
                }
            }
        )
}
