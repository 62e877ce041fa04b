/*
 * Single-method value callback, plus an adapter that wraps a lambda as one.
 */
package com.zalsavel.android.commons.state

interface StateObserver<T> {
    fun onNext(value: T)
}

fun <T> stateObserver(onNext: (T) -> Unit): StateObserver<T> = object : StateObserver<T> {
    override fun onNext(value: T) = onNext(value)
}
