/*
 * Success and Failure carry outcomes without throwing. mapCatching turns an exception from the
 * transform into a Failure. The doOn helpers run side effects and return the same instance for
 * chaining.
 */
package com.zalsavel.android.auth

/**
 * Outcome of an auth-library call: [Success] with its data or [Failure] with the cause.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()

    data class Failure(val throwable: Throwable) : Result<Nothing>()

    fun getOrNull(): T? = (this as? Success)?.data

    fun orNull(): T? = getOrNull()

    fun <R> mapCatching(transform: (T) -> R): Result<R> = when (this) {
        is Success -> try {
            Success(transform(data))
        } catch (e: Exception) {
            Failure(e)
        }
        is Failure -> this
    }

    fun doOnSuccess(action: (T) -> Unit): Result<T> = apply { if (this is Success) action(data) }

    fun doOnFailure(action: (Throwable) -> Unit): Result<T> = apply { if (this is Failure) action(throwable) }
}

/**
 * Wraps any value, null included, as Success; for a Throwable receiver Kotlin picks the more
 * specific overload below, which gives a Failure.
 */
fun <T> T.asResult(): Result<T> = Result.Success(this)

fun Throwable.asResult(): Result<Nothing> = Result.Failure(this)
