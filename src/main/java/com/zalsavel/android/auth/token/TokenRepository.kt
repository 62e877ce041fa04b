/*
 * Persists one Tokens record as a single JSON string under one key of a private SharedPreferences
 * file. Every set serializes the record and every get parses it again, so each read returns new
 * objects. Setting null removes the key. Getter and setter are synchronized on the repository, and
 * writes use apply, so memory updates at once and disk later.
 */
package com.zalsavel.android.auth.token

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The signed-in user's tokens, kept in SharedPreferences: the refresh token with the scopes it
 * grants, and the access tokens issued from it (each for its own set of scopes).
 */
internal class TokenRepository(context: Context) {
    /**
     * expiresAt is in the same milliseconds as the clock that TokenManager compares it against.
     */
    class AccessToken(val token: String, val scopes: Set<String>, val expiresAt: Long)

    class Tokens(
        val refreshToken: String,
        val scopes: Set<String>,
        val accessTokens: List<AccessToken>,
        val nativeLogin: Boolean,
    )

    private val preferences = context.getSharedPreferences("zalsavel-auth-tokens", Context.MODE_PRIVATE)

    @get:Synchronized
    @set:Synchronized
    var tokens: Tokens?
        get() = preferences.getString(KEY_TOKENS, null)?.let { read(JSONObject(it)) }
        set(value) {
            preferences.edit().apply {
                if (value == null) remove(KEY_TOKENS) else putString(KEY_TOKENS, write(value).toString())
            }.apply()
        }

    /**
     * False both when nothing is stored and when the stored record has nativeLogin set to false.
     */
    fun isNativeLogin(): Boolean = tokens?.nativeLogin == true

    private fun write(tokens: Tokens) = JSONObject()
        .put("refreshToken", tokens.refreshToken)
        .put("scopes", JSONArray(tokens.scopes.toList()))
        .put("nativeLogin", tokens.nativeLogin)
        .put("accessTokens", JSONArray(tokens.accessTokens.map {
            // Scope sets are written as JSON arrays and read back as sets, so their order is not
            // kept.
            JSONObject().put("token", it.token).put("scopes", JSONArray(it.scopes.toList())).put("expiresAt", it.expiresAt)
        }))

    private fun read(json: JSONObject): Tokens {
        // Every key is required; a missing key makes the getter throw JSONException out of the
        // tokens property.
        val accessTokens = json.getJSONArray("accessTokens")
        return Tokens(
            json.getString("refreshToken"),
            json.getJSONArray("scopes").strings(),
            (0 until accessTokens.length()).map { i ->
                val token = accessTokens.getJSONObject(i)
                AccessToken(token.getString("token"), token.getJSONArray("scopes").strings(), token.getLong("expiresAt"))
            },
            json.getBoolean("nativeLogin"),
        )
    }

    /**
     * Duplicate strings in the array collapse into one set element.
     */
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }.toSet()

    private companion object {
        const val KEY_TOKENS = "tokens"
    }
}
