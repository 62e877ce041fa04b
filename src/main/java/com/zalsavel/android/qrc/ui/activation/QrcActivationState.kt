package com.zalsavel.android.qrc.ui.activation

import com.zalsavel.android.qrc.activation.QrcActivationFailureReason

sealed class QrcActivationState {
    object Initial : QrcActivationState()
    object Starting : QrcActivationState()

    /**
     * The manager's state is unknown or the feature is not enabled: there is nothing to activate.
     */
    object Invalid : QrcActivationState()
    data class NotActivated(val error: QrcActivationFailureReason?) : QrcActivationState()
    data class Activating(val startTime: Long, val subtitleStep: Int) : QrcActivationState()
    data class Activated(val enabled: Boolean) : QrcActivationState()
}
