/*
 * Provides the Venmo activation activity's resources as an object with no members.
 */
package com.zalsavel.android.qrc.venmo.ui.activation

import com.zalsavel.android.qrc.ui.activation.ActivationActivityResources

internal val venmoQrcActivationResources: ActivationActivityResources = object : ActivationActivityResources {}
