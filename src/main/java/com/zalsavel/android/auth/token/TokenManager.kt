/*
 * Hands out OAuth access tokens for requested scope sets, caching them in TokenRepository and
 * minting new ones from the stored refresh token through a form-encoded POST to the OAuth base
 * URI's token path. accessToken first looks for a cached token with more than the margin left and
 * calls refresh only when none fits. refresh stores the new token next to the unexpired tokens for
 * other scope sets, while exchangeCode and exchangeRefreshToken go through store, which replaces
 * everything stored. A 400 answer naming invalid_grant makes refresh clear the stored tokens and
 * call every registered invalidation listener. accessToken, refresh and store are synchronized on
 * the manager, so their reads and writes of the repository never interleave with each other.
 */
package com.zalsavel.android.auth.token

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.asResult
import com.zalsavel.android.auth.dto.OneTimeTokenResponsePayload
import com.zalsavel.android.auth.dto.TokenResponsePayload
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.repository.BaseUriRepository
import com.zalsavel.android.net.ContentType
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.RequestBody
import com.zalsavel.android.net.request
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Issues access tokens from the stored refresh token. A token is reused while it has more than
 * [EXPIRY_MARGIN_MS] left; a refresh token that the service refuses ends the session.
 */
class TokenManager internal constructor(
    private val configuration: ZettleAuth.Configuration,
    private val repository: TokenRepository,
    private val baseUriRepository: BaseUriRepository,
    private val httpClient: HttpClient = configuration.httpClient,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * A copy-on-write list, so listeners can be added while refresh iterates the list on another
     * thread.
     */
    private val invalidatedListeners = CopyOnWriteArrayList<() -> Unit>()

    fun addOnRefreshTokenInvalidatedListener(listener: () -> Unit) {
        invalidatedListeners.add(listener)
    }

    /** A token for exactly [scopes], or null when the user has not granted them all. */
    fun getExactAccessToken(vararg scopes: String): String? = accessToken(scopes.toSet(), exact = true)

    /** A token covering at least [scopes], or null when the user has not granted them all. */
    fun getAccessToken(vararg scopes: String): String? = accessToken(scopes.toSet(), exact = false)

    /**
     * Null when nothing is stored, for example before sign-in or after a refused refresh.
     */
    fun getRefreshToken(): String? = repository.tokens?.refreshToken

    /**
     * Bypasses the cache and always asks for the full granted scope set; with nothing stored it
     * fails with UnauthorizedException and makes no request.
     */
    fun refreshAccessToken(): Result<OAuthTokens> {
        val tokens = repository.tokens ?: return UnauthorizedException().asResult()
        return refresh(tokens, tokens.scopes)
    }

    /**
     * A single-use token for handing the session to a web page.
     */
    fun getOneTimeToken(): Result<String> = try {
        // With no scopes the requested set is empty, and containsAll of an empty set is true, so
        // any unexpired cached token is used; otherwise a refresh for all granted scopes runs
        // first.
        val accessToken = getAccessToken() ?: throw UnauthorizedException()
        val response = httpClient.executeRequest(request {
            url = oauthUrl("token/one-time")
            method = HttpMethod.POST
            headers { header { name = "Authorization"; value = "Bearer $accessToken" } }
        }, OneTimeTokenResponsePayload::class)
        // A missing body or token becomes an IOException carrying the HTTP code, and the catch
        // below turns it into a failed Result.
        response.body?.token?.asResult() ?: throw IOException("One-time token: HTTP ${response.code}")
    } catch (e: Exception) {
        // This also catches the UnauthorizedException thrown when no access token could be
        // obtained.
        e.asResult()
    }

    /** Signs in with the code the browser brought back. */
    internal fun exchangeCode(code: String): OAuthTokens =
        store(grant("grant_type" to "authorization_code", "code" to code, "redirect_uri" to configuration.redirectUrl), null, false)

    /** Signs in with a refresh token obtained elsewhere. */
    internal fun exchangeRefreshToken(refreshToken: String): OAuthTokens =
        store(grant("grant_type" to "refresh_token", "refresh_token" to refreshToken), refreshToken, true)

    /**
     * Drops the refresh token and all access tokens at once, so accessToken returns null until a
     * new sign-in stores tokens.
     */
    internal fun clear() {
        repository.tokens = null
    }

    @Synchronized
    private fun accessToken(scopes: Set<String>, exact: Boolean): String? {
        val tokens = repository.tokens ?: return null
        val now = clock()
        // With the 60,000 ms margin, a token expiring at now + 90,000 is reused, while one
        // expiring at now + 30,000 is skipped and refreshed. Exact mode needs equal sets: a cached
        // {a, b} token serves a non-exact request for {a} but not an exact one.
        tokens.accessTokens.firstOrNull {
            it.expiresAt - EXPIRY_MARGIN_MS > now && if (exact) it.scopes == scopes else it.scopes.containsAll(scopes)
        }?.let { return it.token }
        // Scopes the refresh token does not grant cannot be obtained, so the method returns null
        // without a request.
        if (!tokens.scopes.containsAll(scopes)) return null
        // A non-exact request asks for every granted scope, so the new token can also serve later,
        // narrower requests. A failed refresh yields null.
        return refresh(tokens, if (exact) scopes else tokens.scopes).getOrNull()?.accessToken
    }

    @Synchronized
    private fun refresh(tokens: TokenRepository.Tokens, scopes: Set<String>): Result<OAuthTokens> = try {
        val payload = grant(
            "grant_type" to "refresh_token",
            "refresh_token" to tokens.refreshToken,
            "scope" to scopes.joinToString(" "),
        )
        val now = clock()
        // The server's scope string wins, and the requested set is the fallback. expires_in is in
        // seconds, so 3600 gives now + 3,600,000 ms.
        val accessToken = TokenRepository.AccessToken(payload.access_token, payload.scope.toScopes(scopes), now + payload.expires_in * 1000)
        // Drops expired tokens and the older token with exactly the new token's scopes, so the new
        // token replaces it rather than sitting next to it.
        val kept = tokens.accessTokens.filter { it.expiresAt > now && it.scopes != accessToken.scopes }
        // The server may issue a new refresh token; without one the old one is kept.
        val refreshToken = payload.refresh_token ?: tokens.refreshToken
        // The granted scope set and the nativeLogin flag carry over unchanged.
        repository.tokens = TokenRepository.Tokens(refreshToken, tokens.scopes, kept + accessToken, tokens.nativeLogin)
        OAuthTokens(accessToken.token, refreshToken, accessToken.expiresAt, accessToken.scopes.toList()).asResult()
    } catch (e: RefusedGrantException) {
        // Tokens are cleared before listeners run, so a listener that reads the repository already
        // sees the signed-out state.
        clear()
        invalidatedListeners.forEach { it() }
        UnauthorizedException("The refresh token was refused").asResult()
    } catch (e: Exception) {
        // Any other failure, such as a network error, leaves the stored tokens as they were.
        e.asResult()
    }

    /**
     * A fresh sign-in replaces whatever was stored.
     */
    @Synchronized
    private fun store(payload: TokenResponsePayload, refreshToken: String?, nativeLogin: Boolean): OAuthTokens {
        // A missing scope string stores an empty scope set. Later requests for any non-empty set
        // then return null, because containsAll fails.
        val scopes = payload.scope.toScopes(emptySet())
        val expiresAt = clock() + payload.expires_in * 1000
        // exchangeCode passes null here, so a code grant whose answer lacks refresh_token throws
        // before anything is stored.
        val refresh = payload.refresh_token ?: refreshToken ?: throw IOException("No refresh token issued")
        repository.tokens = TokenRepository.Tokens(
            refresh, scopes, listOf(TokenRepository.AccessToken(payload.access_token, scopes, expiresAt)), nativeLogin,
        )
        return OAuthTokens(payload.access_token, refresh, expiresAt, scopes.toList())
    }

    /**
     * client_id is always appended last. Values are URL-encoded as UTF-8 (a space becomes '+'),
     * while keys are sent as given.
     */
    private fun grant(vararg fields: Pair<String, String>): TokenResponsePayload {
        val form = (fields.toList() + ("client_id" to configuration.clientId)).joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
        val response = httpClient.executeRequest(request {
            url = oauthUrl("token")
            method = HttpMethod.POST
            body = RequestBody.from(form.toByteArray().inputStream(), ContentType("application/x-www-form-urlencoded", Charsets.UTF_8))
        }, TokenResponsePayload::class)
        // Only a 400 whose error body mentions invalid_grant counts as refused; other errors reach
        // the next line as a plain IOException.
        if (response.code == 400 && response.errorBody.orEmpty().contains("invalid_grant")) throw RefusedGrantException()
        return response.body ?: throw IOException("Token: HTTP ${response.code} ${response.errorBody.orEmpty()}")
    }

    /**
     * Appends the path to the OAuth base URI, so a base path /v1/ becomes /v1/token.
     */
    private fun oauthUrl(path: String) =
        HttpUrl.parse(baseUriRepository.getBaseUri(BaseUriRepository.OAUTH)).newBuilder().pathSegments(path).build()

    /**
     * Splits on single spaces and drops empty pieces, so "a  b" gives {a, b}; a null string gives
     * the default.
     */
    private fun String?.toScopes(default: Set<String>) =
        this?.split(' ')?.filter { it.isNotEmpty() }?.toSet() ?: default

    /**
     * Private type, so refresh can tell a refused grant from the other IOExceptions it catches.
     */
    private class RefusedGrantException : IOException()

    private companion object {
        const val EXPIRY_MARGIN_MS = 60_000L
    }
}
