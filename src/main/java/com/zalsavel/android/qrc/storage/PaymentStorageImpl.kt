/*
 * Stores a per-user flag in SharedPreferences that says whether the payment info onboarding should
 * open, keyed by the signed-in user's UUID. Both the key and the default come from
 * auth.getUserConfig(), which is called again on each read or write. When the config is a failure
 * or throws, reads give false and writes are dropped.
 */
package com.zalsavel.android.qrc.storage

import android.content.SharedPreferences

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.auth.model.UserInfo

internal class PaymentStorageImpl(
    private val sharedPreferences: SharedPreferences,
    private val auth: ZettleAuth
) : PaymentStorage, SharedPreferences.OnSharedPreferenceChangeListener {

    private fun generateKey(): String? {
        val userUUID: Result<*> = try {
            when (val config = auth.getUserConfig()) {
                is Result.Success -> Result.Success(config.data.userInfo.userUUID)
                is Result.Failure -> config
            }
        } catch (e: Exception) {
            Result.Failure(throwable = e)
        }
        // For a user UUID u the key is "KEY_SHOW_PAYMENT_INFO-u", so each account keeps its own
        // flag.
        return if (userUUID is Result.Success) "$KEY_SHOW_PAYMENT_INFO-${userUUID.data}" else null
    }

    /**
     * A stored value wins. Before anything is stored, the flag defaults to true only when the
     * account's country is US.
     */
    override var shouldOpenInfoOnBoarding: Boolean
        get() = generateKey()?.let { sharedPreferences.getBoolean(it, auth.getCountryId() == CountryId.US) }
            ?: false
        set(value) {
            generateKey()?.let { sharedPreferences.edit().putBoolean(it, value).apply() }
        }

    private fun ZettleAuth.getCountryId(): CountryId? {
        val userInfo: Result<*> = try {
            when (val config = getUserConfig()) {
                is Result.Success -> Result.Success(config.data.userInfo)
                is Result.Failure -> config
            }
        } catch (e: Exception) {
            Result.Failure(throwable = e)
        }
        return if (userInfo is Result.Success) (userInfo.data as UserInfo).countryId else null
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) = Unit
}
