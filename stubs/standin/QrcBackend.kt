/*
 * Stand-in: the QR code payment backend, under /qrc. It trusts the sign-in stand-in's access tokens, and an
 * organisation counts as activated for a payment type while its checkout setting there is on. Onboarding finishes
 * ONBOARDING_MILLIS after it is asked for, and then switches that setting on. Payment sessions, payments and refunds
 * are kept in memory; the buyer's steps (scan, pay, cancel) are driven through this class by the caller, who plays
 * the buyer.
 */
package standin

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class QrcBackend(private val signIn: SignInService) : StandInServer.Route {
    override val prefix = "/qrc"

    private class Onboarding(val organization: String, val type: String, val doneAt: Long)

    private class Session(
        val id: String,
        val organization: String,
        val type: String,
        val request: JSONObject,
        val reference: String?,
        val ack: String
    ) {
        @Volatile var socket: WebSocket? = null
        @Volatile var payment: JSONObject? = null
        @Volatile var cancelled = false
    }

    private val onboardings = ConcurrentHashMap<String, Onboarding>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val payments = ConcurrentHashMap<String, JSONObject>()
    private val refundedAmounts = ConcurrentHashMap<String, Long>()


    /** The buyer scans the QR code showing [qrcPayload]. */
    fun scan(qrcPayload: String) = send(session(qrcPayload), JSONObject().put("type", "Scanned"))

    /** The buyer pays: the payment is made, then processed and completed on the session's socket. */
    fun pay(qrcPayload: String): JSONObject {
        val session = session(qrcPayload)
        val request = session.request
        val payment = JSONObject()
            .put("uuid", UUID.randomUUID().toString())
            .put("type", "PAYMENT")
            .put("receiverOrganization", session.organization)
            .put("amount", request.getLong("amount"))
            .put("currency", request.getString("currency"))
            .put("referenceNumber", (payments.size + 1).toString().padStart(8, '0'))
            .put("createdAt", Instant.now().toString())
            .put("details", JSONObject().put("coordinates", request.getJSONObject("coordinates")))
        session.reference?.let { payment.put("references", JSONObject().put("sdkPaymentReference", it)) }
        payments[payment.getString("uuid")] = payment
        session.payment = payment
        send(session, JSONObject().put("type", "Processed"))
        send(session, JSONObject().put("type", "Completed").put("ack", session.ack))
        return payment
    }

    /** The buyer cancels in their app. */
    fun cancel(qrcPayload: String) =
        send(session(qrcPayload), JSONObject().put("type", "Error").put("errorType", "Cancelled"))

    private fun session(qrcPayload: String): Session =
        sessions[qrcPayload.substringAfterLast('/')] ?: throw IllegalArgumentException("No session for $qrcPayload")

    private fun send(session: Session, event: JSONObject) {
        val socket = session.socket ?: throw IllegalStateException("Session ${session.id} has no subscriber")
        socket.send(event.toString())
    }

    override fun dispatch(request: RecordedRequest, server: StandInServer): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments.drop(1)
        val method = request.method
        // Refunds are the one call outside the per-type paths, and need the refund scopes.
        if (path.size == 3 && path[0] == "payments" && path[2] == "refund" && method == "POST") {
            val user = signIn.userOf(request.getHeader("Authorization"), "WRITE:REFUND") ?: return status(401)
            return refund(user.organizationUUID.toString(), path[1], JSONObject(request.body.readUtf8()))
        }
        val user = signIn.userOf(request.getHeader("Authorization"), "WRITE:PAYMENT") ?: return status(401)
        val organization = user.organizationUUID.toString()
        val type = path.firstOrNull()?.takeIf { it == "venmo" || it == "paypal" } ?: return status(404)
        if ("${type.uppercase()}_QRC_INSTORE" !in user.features) return status(403)
        val activated = user.paymentTypes[type.uppercase()]?.checkoutEnabled == true
        val rest = path.drop(1)
        return when {
            method == "POST" && rest == listOf("onboarding", "onboard", "self") ->
                onboard(organization, type, JSONObject(request.body.readUtf8()), server)
            method == "GET" && rest.size == 3 && rest[0] == "onboarding" && rest[1] == "status" -> poll(organization, rest[2])
            method == "GET" && rest.size == 2 && rest[0] == "onboarding" ->
                status(if (rest[1] != organization) 404 else if (activated) 204 else 409)
            method == "POST" && rest == listOf("payment") ->
                if (activated) createSession(organization, type, request, server) else status(409)
            method == "GET" && rest == listOf("payment") -> {
                val reference = url.queryParameter("sdkPaymentReference")
                sessions.values.firstOrNull { it.organization == organization && it.reference == reference }
                    ?.payment?.let { json(200, it) } ?: status(404)
            }
            method == "DELETE" && rest.size == 2 && rest[0] == "payment" ->
                sessions[rest[1]]?.takeIf { it.organization == organization }?.let {
                    it.cancelled = true
                    status(201)
                } ?: status(404)
            method == "GET" && rest.size == 3 && rest[0] == "payment" && rest[2] == "socket" ->
                sessions[rest[1]]?.takeIf { it.organization == organization }?.let { socket(it) } ?: status(404)
            method == "POST" && rest.size == 3 && rest[0] == "payment" && rest[2] == "result" ->
                sessions[rest[1]]?.takeIf { it.organization == organization }?.payment?.let { json(200, it) } ?: status(404)
            else -> status(404)
        }
    }

    private fun onboard(organization: String, type: String, body: JSONObject, server: StandInServer): MockResponse {
        val coordinates = body.optJSONObject("coordinates")
        if (coordinates == null || !coordinates.has("latitude") || !coordinates.has("longitude") ||
            body.optString("type") != type.uppercase()
        ) return status(422)
        val id = UUID.randomUUID().toString()
        onboardings[id] = Onboarding(organization, type, System.currentTimeMillis() + ONBOARDING_MILLIS)
        return status(202).addHeader("location", server.url("/qrc/$type/onboarding/status/$id"))
    }

    /** Waits up to POLL_HOLD_MILLIS for the onboarding: 204 once done, 408 (ask again) while it is not. */
    private fun poll(organization: String, id: String): MockResponse {
        val onboarding = onboardings[id]?.takeIf { it.organization == organization } ?: return status(404)
        val wait = onboarding.doneAt - System.currentTimeMillis()
        if (wait > POLL_HOLD_MILLIS) {
            Thread.sleep(POLL_HOLD_MILLIS)
            return status(408)
        }
        if (wait > 0) Thread.sleep(wait)
        signIn.updateOrganization(UUID.fromString(organization)) { user ->
            user.paymentTypes[onboarding.type.uppercase()]?.checkoutEnabled = true
        }
        return status(204)
    }

    private fun createSession(organization: String, type: String, request: RecordedRequest, server: StandInServer): MockResponse {
        val body = JSONObject(request.body.readUtf8())
        val violations = JSONArray()
        if (body.optString("productName").isBlank()) violations.put(JSONObject().put("developerMessage", "BLANK_PRODUCT_NAME"))
        if (body.optLong("amount", 0) <= 0) violations.put(JSONObject().put("developerMessage", "INVALID_AMOUNT"))
        if (body.optString("currency").isEmpty() || body.optJSONObject("coordinates") == null) {
            violations.put(JSONObject().put("developerMessage", "MISSING_FIELD"))
        }
        if (violations.length() > 0) return json(422, JSONObject().put("violations", violations))
        val id = UUID.randomUUID().toString()
        val session = Session(
            id, organization, type, body, request.getHeader("X-Sdk-Payment-Reference"),
            server.url("/qrc/$type/payment/$id/result")
        )
        sessions[id] = session
        return json(
            201,
            JSONObject()
                .put("qrcSessionUuid", id)
                .put("qrcPayload", "qrc://$type/pay/$id")
                .put("amount", body.getLong("amount"))
                .put("rel", JSONObject().put("wssUrl", server.url("/qrc/$type/payment/$id/socket").replaceFirst("http", "ws")))
        ).addHeader("location", server.url("/qrc/$type/payment/$id"))
    }

    private fun socket(session: Session) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull()
            if (message?.optString("type") == "Subscribe" && message.optString("sessionId") == session.id && !session.cancelled) {
                session.socket = webSocket
                webSocket.send(JSONObject().put("type", "Subscribed").toString())
            } else {
                webSocket.send(JSONObject().put("type", "Error").put("errorType", "IllegalState").toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onOpen(webSocket: WebSocket, response: Response) = Unit
    })

    private fun refund(organization: String, paymentUuid: String, body: JSONObject): MockResponse {
        val payment = payments[paymentUuid]?.takeIf { it.getString("receiverOrganization") == organization }
            ?: return status(404)
        val amount = body.optLong("amount", 0)
        synchronized(refundedAmounts) {
            val left = payment.getLong("amount") - (refundedAmounts[paymentUuid] ?: 0)
            val error = when {
                left == 0L -> "#AlreadyRefunded"
                amount > left -> "#RefundAmountExceedOriginalAmount"
                amount <= 0 -> "#RefundFailed"
                else -> null
            }
            if (error != null) return json(400, JSONObject().put("error", error))
            refundedAmounts[paymentUuid] = payment.getLong("amount") - left + amount
        }
        return json(
            200,
            JSONObject()
                .put("uuid", UUID.randomUUID().toString())
                .put("type", "REFUND")
                .put("receiverOrganization", organization)
                .put("amount", amount)
                .put("currency", payment.getString("currency"))
                .put("createdAt", Instant.now().toString())
                .put("references", JSONObject().put("refundedPaymentUuid", paymentUuid))
        )
    }

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private companion object {
        const val ONBOARDING_MILLIS = 1500L
        const val POLL_HOLD_MILLIS = 250L
    }
}
