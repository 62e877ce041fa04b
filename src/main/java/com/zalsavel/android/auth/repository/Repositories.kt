/*
 * Holds per-install and per-user data that the rest of the auth code reads. ClientDataProvider
 * builds the client identity once, on first access, from the configuration and a device id stored
 * in private shared preferences. ClientServicesRepository and UserConfigRepository fetch over the
 * network with the current access token when first needed, and keep the answer until clear. The
 * logout hook calls clear on both of them. Their fetches call the HTTP client directly on the
 * caller's thread.
 */
package com.zalsavel.android.auth.repository

import android.content.Context
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.asResult
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.dto.UserConfigResponsePayload
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.model.AmountLimits
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.auth.model.OrganizationSettings
import com.zalsavel.android.auth.model.PaymentType
import com.zalsavel.android.auth.model.PaymentTypeSettings
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.model.UserInfo
import com.zalsavel.android.auth.services.ApiService
import com.zalsavel.android.auth.services.MobileService
import com.zalsavel.android.auth.token.TokenManager
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * This app install as a client of the sign-in service; the device id is made once and kept.
 */
internal class ClientDataProvider(private val configuration: ZettleAuth.Configuration) {
    /**
     * lazy initializes once and is thread-safe, so preferences are read, and a new id possibly
     * written, only on first access.
     */
    val clientInfo: ClientInfo by lazy {
        val preferences = configuration.context.getSharedPreferences("zalsavel-auth-client", Context.MODE_PRIVATE)
        val deviceId = preferences.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_DEVICE_ID, it).apply() }
        ClientInfo(
            configuration.clientId,
            configuration.appName,
            configuration.redirectUrl,
            deviceId,
            configuration.appLocale.toLanguageTag(),
        )
    }

    private companion object {
        const val KEY_DEVICE_ID = "uniqueDeviceId"
    }
}

/**
 * The URLs of the services the signed-in user may use, from the service lookup; kept until logout.
 */
internal class ClientServicesRepository(
    private val mobileService: MobileService,
    private val tokenManager: TokenManager,
) {
    private var serviceUrls: Map<String, List<String>>? = null

    /**
     * The lock is held across the network call, so concurrent first callers share one lookup
     * instead of each fetching.
     */
    @Synchronized
    fun getServiceUrl(service: String): Result<ServiceUrls> = try {
        val all = serviceUrls ?: run {
            // With no access token the result is a Failure carrying UnauthorizedException, and
            // nothing is cached.
            val token = tokenManager.getAccessToken() ?: throw UnauthorizedException()
            when (val result = mobileService.getServiceUrls(token)) {
                is Result.Success -> result.data.body ?: throw IOException("Service lookup: HTTP ${result.data.code}")
                is Result.Failure -> throw result.throwable
            }
        }.also { serviceUrls = it }
        // An unknown name fails without dropping the cache: with only qrc cached, asking for
        // readers gives a NoSuchElementException Failure.
        val urls = all[service] ?: throw NoSuchElementException("Unknown service $service")
        ServiceUrls(service, urls).asResult()
    } catch (e: Exception) {
        e.asResult()
    }

    @Synchronized
    fun clear() {
        serviceUrls = null
    }
}

/**
 * The signed-in user's config, kept once fetched. Listeners hear the kept config when they
 * register, every new one after, and null when it is cleared at logout.
 */
internal class UserConfigRepository(
    private val apiService: ApiService,
    private val clientDataProvider: ClientDataProvider,
) {
    private val listeners = CopyOnWriteArrayList<(UserConfig?) -> Unit>()

    private var userConfig: UserConfig? = null

    /** Counts clears, so that a fetch begun before a logout does not store the old user's config. */
    private var generation = 0

    fun getUserConfig(): Result<UserConfig> = syncUserConfig(force = false)

    fun syncUserConfig(force: Boolean): Result<UserConfig> {
        // Only the cache check and the reading of the generation are locked; the network call runs
        // outside the lock, so a clear can happen during it. The return inside hands back the kept
        // config unless force is set.
        val started = synchronized(this) {
            userConfig?.takeIf { !force }?.let { return it.asResult() }
            generation
        }
        return when (val result = apiService.getConfigData(clientDataProvider.clientInfo)) {
            is Result.Failure -> result
            is Result.Success -> {
                val payload = result.data.body
                    ?: return IOException("User config: HTTP ${result.data.code}").asResult()
                val config = payload.toUserConfig()
                val changed = synchronized(this) {
                    // Example: a fetch starts at generation 0, then a logout clears and makes it
                    // 1; the answer is refused with UnauthorizedException and is neither stored
                    // nor announced.
                    if (generation != started) return UnauthorizedException().asResult()
                    (config != userConfig).also { userConfig = config }
                }
                // Listeners are called only when the new config differs by data-class equality, so
                // an unchanged resync stays silent.
                if (changed) listeners.forEach { it(config) }
                config.asResult()
            }
        }
    }

    fun registerUserConfigUpdateListener(listener: (UserConfig?) -> Unit) {
        listeners.add(listener)
        // The kept config is read under the lock but delivered outside it, so a listener added
        // during an update may hear the same config twice.
        synchronized(this) { userConfig }?.let(listener)
    }

    fun unregisterUserConfigUpdateListener(listener: (UserConfig?) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Listeners hear null on every clear, even when nothing was kept.
     */
    fun clear() {
        synchronized(this) {
            userConfig = null
            generation++
        }
        listeners.forEach { it(null) }
    }

    /**
     * An unlisted country id maps to null, an unlisted payment type name is dropped, and missing
     * features become an empty list.
     */
    private fun UserConfigResponsePayload.toUserConfig() = UserConfig(
        UserInfo(
            userUUID = userUUID,
            publicName = publicName,
            imageUrlTemplate = imageUrlTemplate,
            organizationUUID = organizationUUID?.let(UUID::fromString),
            timeZoneId = timeZoneId,
            countryId = CountryId.values().firstOrNull { it.name == countryId },
            currency = currency,
            features = features.orEmpty(),
            organizationSettings = paymentTypes?.let { types ->
                OrganizationSettings(types.mapNotNull { (name, settings) ->
                    val type = PaymentType.values().firstOrNull { it.name == name } ?: return@mapNotNull null
                    type to PaymentTypeSettings(
                        settings.checkoutEnabled,
                        settings.limits.orEmpty().mapValues { AmountLimits(it.value.minimum, it.value.maximum) },
                    )
                }.toMap())
            },
        )
    )
}
