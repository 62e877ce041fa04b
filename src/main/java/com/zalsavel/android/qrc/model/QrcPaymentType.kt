/*
 * Fixed set of payment types; toString returns each one's label.
 */
package com.zalsavel.android.qrc.model

sealed class QrcPaymentType(private val label: String) {
    object PayPal : QrcPaymentType("PayPal")
    object Venmo : QrcPaymentType("Venmo")

    override fun toString() = label
}
