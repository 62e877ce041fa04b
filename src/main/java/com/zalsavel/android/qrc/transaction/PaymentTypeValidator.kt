/*
 * Checks an amount against one payment type's limits for the user's currency, reading the
 * signed-in user's config fresh on every call. The created validator walks a chain of lookups: the
 * user info, then the organisation's settings for the payment type, then the limits for the user's
 * currency, then the minimum and the maximum. The first missing piece is returned as its own
 * result, and the amount is compared only when all of them are present.
 */
package com.zalsavel.android.qrc.transaction

import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.model.PaymentType

/** Checks an amount against the payment type's limits for the user's currency in the user config. */
interface PaymentTypeValidator {
    fun validate(amount: Long): Result

    sealed class Result {
        object Ok : Result()
        /** [amount] is the highest amount allowed. */
        class AboveMaximum(val amount: Long) : Result()
        /** [amount] is the lowest amount allowed. */
        class BelowMinimum(val amount: Long) : Result()
        object EmptyConfigurationForCurrency : Result()
        object EmptyConfigurationForPaymentType : Result()
        object EmptyMaximumAmount : Result()
        object EmptyMinimumAmount : Result()
        object NotAuthenticated : Result()
    }

    companion object
}

internal fun PaymentTypeValidator.Companion.create(paymentType: PaymentType, auth: ZettleAuth): PaymentTypeValidator =
    object : PaymentTypeValidator {
        // Both bounds are inclusive. For example, with minimum 100 and maximum 5000, the amounts
        // 100 and 5000 both give Ok, 99 gives BelowMinimum(100) and 5001 gives AboveMaximum(5000).
        // A user config that fails or is absent reads as NotAuthenticated.
        override fun validate(amount: Long): PaymentTypeValidator.Result {
            val userInfo = auth.getUserConfig().getOrNull()?.userInfo
                ?: return PaymentTypeValidator.Result.NotAuthenticated
            val settings = userInfo.organizationSettings?.paymentTypes?.get(paymentType)
                ?: return PaymentTypeValidator.Result.EmptyConfigurationForPaymentType
            val limits = settings.limits[userInfo.currency]
                ?: return PaymentTypeValidator.Result.EmptyConfigurationForCurrency
            val minimum = limits.minimum ?: return PaymentTypeValidator.Result.EmptyMinimumAmount
            val maximum = limits.maximum ?: return PaymentTypeValidator.Result.EmptyMaximumAmount
            return when {
                amount < minimum -> PaymentTypeValidator.Result.BelowMinimum(minimum)
                amount > maximum -> PaymentTypeValidator.Result.AboveMaximum(maximum)
                else -> PaymentTypeValidator.Result.Ok
            }
        }
    }
