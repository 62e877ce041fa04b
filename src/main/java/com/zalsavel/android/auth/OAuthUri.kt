/*
 * Turns an OAuthUriSpec into the authorize URI: the OAuth base URI from the base-URI repository,
 * the authorize path, and query parameters asking for a code for the configured client, redirect
 * and UI locale. Scopes are joined with single spaces. State is added only when set, and
 * prompt=login only for VERIFY. Any exception, including a failed base-URL fetch, is returned as a
 * Failure rather than thrown.
 */
package com.zalsavel.android.auth

import android.net.Uri
import com.zalsavel.android.auth.repository.BaseUriRepository

internal enum class OAuthUriType { LOGIN, VERIFY }

internal class OAuthUriSpec private constructor(
    val scopes: List<String>,
    val type: OAuthUriType,
    val state: String?,
) {
    class Builder {
        private val scopes = mutableListOf<String>()
        private var type = OAuthUriType.LOGIN
        private var state: String? = null

        fun addScopes(vararg scopes: String) = apply { this.scopes.addAll(scopes) }
        fun setType(type: OAuthUriType) = apply { this.type = type }
        fun setState(state: String) = apply { this.state = state }

        /**
         * For example, scopes a, b, a become a, b here and go into the URI as the scope value "a
         * b", encoded by the URI builder.
         */
        fun build() = OAuthUriSpec(scopes.distinct(), type, state)
    }
}

/**
 * Builds the authorize URI the browser opens. Verify asks the user to sign in again (prompt=login).
 */
internal class OAuthUriManager(
    private val configuration: ZettleAuth.Configuration,
    private val baseUriRepository: BaseUriRepository,
) {
    fun createOAuthUri(spec: OAuthUriSpec): Result<Uri> = try {
        Uri.parse(baseUriRepository.getBaseUri(BaseUriRepository.OAUTH)).buildUpon()
            .appendEncodedPath("authorize")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", configuration.clientId)
            .appendQueryParameter("redirect_uri", configuration.redirectUrl)
            .appendQueryParameter("scope", spec.scopes.joinToString(" "))
            .appendQueryParameter("ui_locales", configuration.appLocale.toLanguageTag())
            .apply {
                spec.state?.let { appendQueryParameter("state", it) }
                if (spec.type == OAuthUriType.VERIFY) appendQueryParameter("prompt", "login")
            }
            .build()
            .asResult()
    } catch (e: Exception) {
        e.asResult()
    }
}
