package com.zalsavel.payments.android.readers.core.network.extensions

import com.zalsavel.android.commons.network.Scope

/** The OAuth scopes a token needs for [this]. */
fun Scope.toAuthScopes(): Array<String> = when (this) {
    Scope.Payment -> arrayOf("READ:PAYMENT", "WRITE:PAYMENT")
    Scope.Refund -> arrayOf("READ:REFUND", "WRITE:REFUND")
}
