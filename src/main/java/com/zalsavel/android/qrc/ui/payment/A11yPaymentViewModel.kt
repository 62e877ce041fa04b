package com.zalsavel.android.qrc.ui.payment

import androidx.lifecycle.ViewModel

/**
 * Accessibility flags of the payment screen, kept across its fragments.
 */
internal class A11yPaymentViewModel : ViewModel() {
    var isFailedMessageFocused: Boolean = false
}
