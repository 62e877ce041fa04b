/*
 * Stand-in: the sign-in service (OAuth authorize/token, one-time token, service lookup, base URLs, user config,
 * revisit) as a plain Route of the loopback StandInServer. Users, codes and tokens live in memory; every answer is
 * computed from the request. Not the real service.
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class SignInService : StandInServer.Route {
    override val prefix = "/"

    /** [limits]: currency code -> (minimum, maximum) in minor units. */
    class PaymentTypeSetup(var checkoutEnabled: Boolean, val limits: Map<String, Pair<Long?, Long?>> = emptyMap())

    /** [scopes]: what the user may grant; a browser sign-in grants what is asked, added to what was granted before. */
    class StandInUser(
        val userUUID: UUID,
        val organizationUUID: UUID,
        val publicName: String,
        var country: String,
        var currency: String,
        val timeZoneId: String,
        val features: MutableSet<String>,
        val paymentTypes: MutableMap<String, PaymentTypeSetup>,
        val scopes: Set<String>,
    ) {
        internal var consented = emptySet<String>()
        internal var configVersion = 1
    }

    private class Grant(val user: StandInUser, val scopes: Set<String>, val redirectUri: String? = null)
    private class AccessGrant(val user: StandInUser, val scopes: Set<String>, val expiresAt: Long)

    @Volatile
    var accessTokenLifetimeSeconds = 3600L

    private val users = CopyOnWriteArrayList<StandInUser>()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap<String, AccessGrant>()
    private val oneTimeTokens = ConcurrentHashMap<String, StandInUser>()
    private val seenVersions = ConcurrentHashMap<String, Int>()

    fun registerUser(
        publicName: String = "Stand-in Merchant",
        country: String = "US",
        currency: String = "USD",
        features: Set<String> = emptySet(),
        paymentTypes: Map<String, PaymentTypeSetup> = emptyMap(),
        scopes: Set<String> = DEFAULT_SCOPES,
        timeZoneId: String = "America/New_York",
    ): StandInUser = StandInUser(
        UUID.randomUUID(), UUID.randomUUID(), publicName, country, currency, timeZoneId,
        features.toMutableSet(), paymentTypes.toMutableMap(), scopes,
    ).also { users.add(it) }

    /**
     * A refresh token for [user] covering [scopes] (all the user may grant by default), as another app would hand over;
     * it stands for the user's consent to those scopes.
     */
    fun refreshTokenFor(user: StandInUser, scopes: Set<String> = user.scopes): String {
        synchronized(user) { user.consented += scopes }
        return newToken().also { refreshTokens[it] = Grant(user, scopes) }
    }

    fun revoke(refreshToken: String) {
        refreshTokens.remove(refreshToken)
    }

    /** Changes the user of an organization; clients hear of it at their next revisit. */
    fun updateOrganization(organizationUUID: UUID, change: (StandInUser) -> Unit) {
        users.filter { it.organizationUUID == organizationUUID }.forEach { user ->
            synchronized(user) {
                change(user)
                user.configVersion++
            }
        }
    }

    /** The user whose live access token is in [authorization] ("Bearer ..."), if it covers [scopes]. */
    fun userOf(authorization: String?, vararg scopes: String): StandInUser? {
        val grant = accessTokens[authorization?.removePrefix("Bearer ")?.trim() ?: return null] ?: return null
        return grant.user.takeIf { grant.expiresAt > System.currentTimeMillis() && grant.scopes.containsAll(scopes.toList()) }
    }

    override fun dispatch(request: RecordedRequest, server: StandInServer): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        return when ("${request.method} ${url.encodedPath}") {
            "GET /authorize" -> authorize { url.queryParameter(it) }
            "POST /token" -> token(form(request))
            "POST /token/one-time" -> withUser(request) { user ->
                json(JSONObject().put("token", newToken().also { oneTimeTokens[it] = user }))
            }
            "GET /baseurls" -> json(JSONObject().put("oauth", JSONArray(listOf(server.url("/")))).put("api", JSONArray(listOf(server.url("/")))))
            "GET /serviceurls" -> withUser(request) {
                json(JSONObject().apply { SERVICES.forEach { put(it, JSONArray(listOf(server.url("/$it")))) } })
            }
            "POST /config" -> withUser(request) { config(it) }
            "POST /revisit" -> withUser(request) { user ->
                val device = JSONObject(request.body.readUtf8().ifEmpty { "{}" }).optString("uniqueDeviceId")
                val version = synchronized(user) { user.configVersion }
                val seen = seenVersions.put("${user.userUUID}/$device", version)
                json(JSONObject().put("configChanged", seen != version))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /**
     * The request's client_id is never read here, so a code is issued to whatever client asks; an
     * OAuth 2.0 authorization server instead requires client_id and identifies the client by it.
     */
    private fun authorize(query: (String) -> String?): MockResponse {
        val redirectUri = query("redirect_uri") ?: return error(400, "invalid_request")
        val hint = query("login_hint")
        val user = users.lastOrNull { hint == null || it.userUUID.toString() == hint }
        val scopes = query("scope").orEmpty().split(' ').filter { it.isNotEmpty() }.toSet()
        val params = mutableListOf<Pair<String, String>>()
        when {
            query("response_type") != "code" -> params += "error" to "unsupported_response_type"
            user == null -> params += "error" to "access_denied"
            !user.scopes.containsAll(scopes) -> params += "error" to "invalid_scope"
            else -> {
                val granted = synchronized(user) { (user.consented + scopes).also { user.consented = it } }
                params += "code" to newToken().also { codes[it] = Grant(user, granted, redirectUri) }
            }
        }
        query("state")?.let { params += "state" to it }
        val separator = if ('?' in redirectUri) "&" else "?"
        return MockResponse().setResponseCode(302).setHeader("Location", redirectUri + separator + encode(params))
    }

    /**
     * The code is tied only to its redirect URI, and neither client_id nor client authentication
     * is checked; an OAuth 2.0 token endpoint must make sure the code was issued to the client
     * that redeems it.
     */
    private fun token(form: Map<String, String>): MockResponse {
        val grant = when (form["grant_type"]) {
            "authorization_code" -> codes.remove(form["code"].orEmpty())
                ?.takeIf { it.redirectUri == form["redirect_uri"] }
                ?.let { Grant(it.user, it.scopes).also { grant -> refreshTokens[newToken()] = grant } }
            "refresh_token" -> refreshTokens[form["refresh_token"].orEmpty()]
            else -> return error(400, "unsupported_grant_type")
        } ?: return error(400, "invalid_grant")
        val refreshToken = refreshTokens.entries.first { it.value === grant }.key
        val scopes = form["scope"]?.split(' ')?.filter { it.isNotEmpty() }?.toSet()?.takeIf { it.isNotEmpty() } ?: grant.scopes
        if (!grant.scopes.containsAll(scopes)) return error(400, "invalid_scope")
        val accessToken = newToken()
        accessTokens[accessToken] = AccessGrant(grant.user, scopes, System.currentTimeMillis() + accessTokenLifetimeSeconds * 1000)
        return json(
            JSONObject()
                .put("access_token", accessToken)
                .put("token_type", "Bearer")
                .put("expires_in", accessTokenLifetimeSeconds)
                .put("refresh_token", refreshToken)
                .put("scope", scopes.joinToString(" "))
        )
    }

    private fun config(user: StandInUser): MockResponse = synchronized(user) {
        val paymentTypes = JSONObject()
        user.paymentTypes.forEach { (name, setup) ->
            val limits = JSONObject()
            setup.limits.forEach { (currency, range) ->
                limits.put(currency, JSONObject().putOpt("minimum", range.first).putOpt("maximum", range.second))
            }
            paymentTypes.put(name, JSONObject().put("checkoutEnabled", setup.checkoutEnabled).put("limits", limits))
        }
        json(
            JSONObject()
                .put("userUUID", user.userUUID.toString())
                .put("publicName", user.publicName)
                .put("organizationUUID", user.organizationUUID.toString())
                .put("timeZoneId", user.timeZoneId)
                .put("countryId", user.country)
                .put("currency", user.currency)
                .put("features", JSONArray(user.features.toList()))
                .put("paymentTypes", paymentTypes)
        )
    }

    private fun withUser(request: RecordedRequest, answer: (StandInUser) -> MockResponse): MockResponse =
        userOf(request.getHeader("Authorization"))?.let(answer) ?: error(401, "invalid_token")

    private fun form(request: RecordedRequest): Map<String, String> =
        request.body.readUtf8().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun encode(params: List<Pair<String, String>>) =
        params.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, error: String) = json(JSONObject().put("error", error)).setResponseCode(code)

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    companion object {
        val DEFAULT_SCOPES = setOf("READ:USERINFO", "READ:PAYMENT", "WRITE:PAYMENT", "READ:REFUND", "WRITE:REFUND")
        val SERVICES = listOf("qrc", "analytics", "readers")
    }
}
