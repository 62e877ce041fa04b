/*
 * Supplies the Venmo string resource ids that the shared activation bottom sheet shows, as a
 * single object implementing ActivationBottomSheetResources, plus two extra ids that the Venmo
 * activation fragment reads itself.
 */
package com.zalsavel.android.qrc.venmo.ui.activation

import androidx.annotation.StringRes
import com.zalsavel.android.qrc.ui.activation.ActivationBottomSheetResources
import com.zalsavel.android.qrc.venmo.sdk.R

object VenmoActivationBottomSheetResources : ActivationBottomSheetResources {
    override val title: Int = R.string.venmo_qrc_payment_method_name
    override val activateButton: Int = R.string.venmo_qrc_activation_activate_button
    override val toggleOnTitle: Int = R.string.venmo_qrc_activation_toggle_on_title
    override val toggleOffTitle: Int = R.string.venmo_qrc_activation_toggle_off_title
    override val toggleOnSubtitle: Int = R.string.venmo_qrc_activation_toggle_on_subtitle
    override val toggleOffSubtitle: Int = R.string.venmo_qrc_activation_toggle_off_subtitle
    override val activateSubtitle: Int = R.string.venmo_qrc_activation_activate_subtitle
    override val activatingTitle: Int = R.string.venmo_qrc_activation_activating_title

    /**
     * This is the only nullable entry here, and Venmo leaves it unset.
     */
    @StringRes
    override val readMoreSubtitle: Int? = null

    @StringRes
    override val activatingSubtitleOne: Int = R.string.venmo_qrc_activation_activating_subtitle1

    @StringRes
    override val activatingSubtitleTwo: Int = R.string.venmo_qrc_activation_activating_subtitle2

    @StringRes
    override val unknownError: Int = R.string.venmo_qrc_activation_failed_unknown_error

    @StringRes
    override val locationError: Int = R.string.venmo_qrc_activation_failed_location_fetching

    /**
     * Not part of the interface. VenmoQrcActivationFragment reads this and the body below to build
     * its bottom sheet content view, which is why that fragment types its property as this object.
     */
    @StringRes
    val activationDetailsTitle: Int = R.string.venmo_qrc_activation_details_title

    @StringRes
    val activationDetailsBody: Int = R.string.venmo_qrc_activation_details_body

}
