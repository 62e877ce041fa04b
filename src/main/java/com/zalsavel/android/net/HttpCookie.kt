package com.zalsavel.android.net

/**
 * A Http cookie.
 *
 * @param name Cookie name.
 * @param value Cookie value.
 * @param domain Domain which the cookie belongs to.
 * @param path Path on which the cookie will be set.
 * @param secure Whether the cookie is secure or not.
 */
data class HttpCookie internal constructor(
    val name: String,
    val value: String,
    val expiresAt: Long = EXPIRATION_DATE_UNSPECIFIED,
    val domain: String? = null,
    val path: String? = null,
    val secure: Boolean = false
) {
    companion object {
        /**
         * The value of this constant indicates that the cookie expiration date has not been specified.
         */
        const val EXPIRATION_DATE_UNSPECIFIED: Long = -1
    }

    /**
     * Returns true if the cookie has expired.
     *
     * @return true iff expiresAt != -1 (EXPIRATION_DATE_UNSPECIFIED) and now > expiresAt.
     */
    fun hasExpired(): Boolean {
        // expiresAt is epoch milliseconds. A value of -1 means the cookie is never reported as
        // expired.
        return expiresAt != EXPIRATION_DATE_UNSPECIFIED &&
                expiresAt - System.currentTimeMillis() < 0
    }

    /**
     * Converts this class instance into a [java.net.HttpCookie].
     *
     * @return A [java.net.HttpCookie] object.
     */
    internal fun toNetCookie(): java.net.HttpCookie {
        return java.net.HttpCookie(
            name,
            value
        ).apply {
            // maxAge is in seconds: -1 keeps a session cookie and 0 deletes it. Otherwise it holds
            // the remaining time, so an expiry 90000 ms away gives 90 and a past one gives 0.
            this.maxAge = when (expiresAt) {
                EXPIRATION_DATE_UNSPECIFIED -> -1
                0L -> 0L
                else -> ((expiresAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0L)
            }
            this.domain = this@HttpCookie.domain
            this.path = this@HttpCookie.path
            this.secure = this@HttpCookie.secure
        }
    }
}
