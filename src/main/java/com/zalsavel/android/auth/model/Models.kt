package com.zalsavel.android.auth.model

import java.util.UUID

/**
 * Tokens of the signed-in user. [expiresAt] is in milliseconds since the epoch.
 */
data class OAuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val scopes: List<String>,
)

/**
 * What a finished auth task hands back.
 */
data class AuthData(val tokens: OAuthTokens)

/**
 * URLs the service lookup gives for one [service] ("qrc", "analytics", "readers").
 */
data class ServiceUrls(val service: String, val urls: List<String>)

enum class CountryId { US, GB, SE, DE, FR, ES, NL, NO, DK, FI, MX, BR }

enum class PaymentType { VENMO, PAYPAL }

/**
 * Per-organization settings of each payment type it has been set up for.
 */
data class OrganizationSettings(val paymentTypes: Map<PaymentType, PaymentTypeSettings>)

/**
 * [limits]: by currency code (e.g. "USD").
 */
data class PaymentTypeSettings(val checkoutEnabled: Boolean, val limits: Map<String, AmountLimits>)

/**
 * Smallest and largest amount (minor units); null = not set.
 */
data class AmountLimits(val minimum: Long?, val maximum: Long?)

data class UserInfo(
    val userUUID: String,
    val publicName: String,
    val imageUrlTemplate: String?,
    val organizationUUID: UUID?,
    val timeZoneId: String,
    val countryId: CountryId?,
    val currency: String,
    val features: Collection<String>,
    val organizationSettings: OrganizationSettings?,
)

data class UserConfig(val userInfo: UserInfo)
