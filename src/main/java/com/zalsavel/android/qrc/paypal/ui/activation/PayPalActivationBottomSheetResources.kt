/*
 * Supplies the PayPal string resource ids that the shared activation bottom sheet reads for its
 * title, buttons, toggle texts, progress steps and error messages.
 */
package com.zalsavel.android.qrc.paypal.ui.activation

import com.zalsavel.android.qrc.paypal.sdk.R
import com.zalsavel.android.qrc.ui.activation.ActivationBottomSheetResources

object PayPalActivationBottomSheetResources : ActivationBottomSheetResources {
    override val title: Int = R.string.paypal_qrc_payment_method_name

    override val activateButton: Int = R.string.paypal_qrc_activation_activate_button

    override val toggleOnTitle: Int = R.string.paypal_qrc_activation_toggle_on_title_sdk

    override val toggleOnSubtitle: Int = R.string.paypal_qrc_activation_toggle_on_subtitle_sdk

    override val toggleOffTitle: Int = R.string.paypal_qrc_activation_toggle_off_title

    override val toggleOffSubtitle: Int = R.string.paypal_qrc_activation_toggle_off_subtitle

    override val activateSubtitle: Int = R.string.paypal_qrc_activation_activate_subtitle

    override val activatingTitle: Int = R.string.paypal_qrc_activation_activating_title

    override val activatingSubtitleOne: Int = R.string.paypal_qrc_activation_activating_subtitle1

    override val activatingSubtitleTwo: Int = R.string.paypal_qrc_activation_activating_subtitle2

    /**
     * Typed nullable so a provider can leave out the read-more line, but PayPal always sets one.
     */
    override val readMoreSubtitle: Int? = R.string.paypal_qrc_activation_read_more_below

    override val unknownError: Int = R.string.paypal_qrc_activation_failed_unknown_error

    override val locationError: Int = R.string.paypal_qrc_activation_failed_location_fetching

    /**
     * This is not part of ActivationBottomSheetResources. The fragment reaches it only because its
     * bottomSheetResources is typed as this object, and uses it to title the details content view.
     */
    val activationDetailsTitle = R.string.paypal_qrc_activation_details_title
}
