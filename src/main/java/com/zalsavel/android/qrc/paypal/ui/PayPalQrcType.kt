package com.zalsavel.android.qrc.paypal.ui

/**
 * Which activation screen the PayPal activation intent opens.
 */
enum class PayPalQrcType {
    PayPal,
    Venmo
}
