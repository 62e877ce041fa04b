/*
 * Immutable descriptions of a sign-in or verify request, each made through a builder reached from
 * its companion's builder(). Builders collect values in mutable fields and check them only in
 * build, which throws IllegalArgumentException when the activity or refresh token was never set.
 * Scopes are deduplicated in build with first-seen order kept, and the toolbar color starts as
 * white unless set.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.graphics.Color

/**
 * How a user signs in: in the browser ([OAuthBrowserLoginSpec]) or with a refresh token
 * ([TokenLoginSpec]).
 */
sealed interface LoginSpec

/**
 * The private constructor forces creation through Builder, so every instance has an activity.
 */
class OAuthBrowserLoginSpec private constructor(
    internal val activity: Activity,
    internal val toolbarColor: Int,
    internal val scopes: List<String>,
) : LoginSpec {
    class Builder {
        private var activity: Activity? = null
        private var toolbarColor = Color.WHITE
        private val scopes = mutableListOf<String>()

        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setToolbarColor(toolbarColor: Int) = apply { this.toolbarColor = toolbarColor }
        /**
         * Calls add up and nothing is removed; duplicates stay in the builder until build drops
         * them.
         */
        fun addScopes(vararg scopes: String) = apply { this.scopes.addAll(scopes) }

        fun build() = OAuthBrowserLoginSpec(
            activity ?: throw IllegalArgumentException("activity must not be null"),
            toolbarColor,
            scopes.distinct(),
        )
    }

    companion object {
        fun builder() = Builder()
    }
}

/**
 * Carries only the refresh token, which AuthManager exchanges without opening a browser.
 */
class TokenLoginSpec private constructor(internal val refreshToken: String) : LoginSpec {
    class Builder {
        private var refreshToken: String? = null

        fun setRefreshToken(refreshToken: String) = apply { this.refreshToken = refreshToken }

        fun build() = TokenLoginSpec(refreshToken ?: throw IllegalArgumentException("refreshToken must not be null"))
    }

    companion object {
        fun builder() = Builder()
    }
}

/**
 * The signed-in user confirms in the browser that they grant further [scopes].
 */
class VerifySpec private constructor(
    internal val activity: Activity,
    internal val toolbarColor: Int,
    internal val scopes: List<String>,
) {
    class Builder {
        private var activity: Activity? = null
        private var toolbarColor = Color.WHITE
        private val scopes = mutableListOf<String>()

        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setToolbarColor(toolbarColor: Int) = apply { this.toolbarColor = toolbarColor }
        fun addScopes(vararg scopes: String) = apply { this.scopes.addAll(scopes) }

        /**
         * Unlike the LoginSpec types, this spec goes to AuthManager's separate overload, which
         * builds a VERIFY URI.
         */
        fun build() = VerifySpec(
            activity ?: throw IllegalArgumentException("activity must not be null"),
            toolbarColor,
            scopes.distinct(),
        )
    }

    companion object {
        fun builder() = Builder()
    }
}
