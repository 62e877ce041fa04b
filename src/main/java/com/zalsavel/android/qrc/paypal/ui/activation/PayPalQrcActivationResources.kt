/*
 * Empty implementation of ActivationActivityResources, so every member keeps the interface's
 * default.
 */
package com.zalsavel.android.qrc.paypal.ui.activation

import com.zalsavel.android.qrc.ui.activation.ActivationActivityResources

internal val payPalQrcActivationResources: ActivationActivityResources = object : ActivationActivityResources {}
