/*
 * Plain data shapes for the network layer: the client identity sent to the user API, and the
 * bodies read from its config, revisit and token answers. Field names follow the wire format,
 * which is why the token answer uses snake case. UserConfigRepository maps the config body to the
 * model types, defaulting or skipping the nullable fields.
 */
package com.zalsavel.android.auth.dto

/**
 * The app client as the sign-in service knows it.
 */
data class ClientInfo(
    val clientId: String,
    val appName: String,
    val redirectUrl: String,
    val uniqueDeviceId: String,
    val locale: String,
)

class UserConfigResponsePayload(
    val userUUID: String,
    val publicName: String,
    val imageUrlTemplate: String?,
    val organizationUUID: String?,
    val timeZoneId: String,
    val countryId: String?,
    val currency: String,
    val features: List<String>?,
    val paymentTypes: Map<String, PaymentTypePayload>?,
)

class PaymentTypePayload(val checkoutEnabled: Boolean, val limits: Map<String, LimitsPayload>?)

class LimitsPayload(val minimum: Long?, val maximum: Long?)

class RevisitResponsePayload(val configChanged: Boolean)

/**
 * Answer of the token endpoint (OAuth 2 field names).
 */
internal class TokenResponsePayload(
    val access_token: String,
    val refresh_token: String?,
    val expires_in: Long,
    val scope: String?,
)

internal class OneTimeTokenResponsePayload(val token: String)
