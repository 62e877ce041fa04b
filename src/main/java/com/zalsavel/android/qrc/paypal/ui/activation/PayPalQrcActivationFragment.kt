/*
 * Shows the PayPal activation screens inside the shared activation fragment. Switch toggles, the
 * activate button, page swipes, link clicks and bottom sheet expansion are all forwarded to the
 * activity-scoped view model. That view model's state is rendered through the base class handlers
 * for the NotActivated, Activating and Activated cases. The details content view is built once
 * with its title and body, then reattached and re-listened on each new view.
 */
package com.zalsavel.android.qrc.paypal.ui.activation

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.zalsavel.android.qrc.ui.activation.ActivationFragment
import com.zalsavel.android.qrc.ui.activation.ActivationPagerContent
import com.zalsavel.android.qrc.ui.activation.QrcActivationBottomSheetContentView
import com.zalsavel.android.qrc.ui.activation.QrcActivationState
import com.zalsavel.android.qrc.ui.activation.QrcLinkType

internal class PayPalQrcActivationFragment : ActivationFragment() {
    /**
     * ownerProducer returns the activity, so this is the same instance the activity starts after
     * the requirements check succeeds.
     */
    private val viewModel: PayPalQrcActivationViewModel by viewModels(ownerProducer = {
        requireActivity()
    })

    override val bottomSheetResources: PayPalActivationBottomSheetResources = PayPalActivationBottomSheetResources

    override fun onSwitchChanged(isChecked: Boolean) {
        viewModel.onSwitchChanged(isChecked)
    }

    private val bottomSheetContentListener = object : QrcActivationBottomSheetContentView.Listener {
        override fun onLinkClick(type: QrcLinkType) {
            // The view model maps the link type to what onOpenLink opens.
            onOpenLink(viewModel.onLinkClick(type))
        }
    }

    /**
     * Built on first access, which needs the fragment attached because requireContext throws
     * otherwise.
     */
    private val bottomSheetContentView: QrcActivationBottomSheetContentView by lazy {
        QrcActivationBottomSheetContentView.create(
            requireContext(),
            getString(bottomSheetResources.activationDetailsTitle),
            viewModel.detailsBody
        ).apply {
            listener = bottomSheetContentListener
        }
    }

    /**
     * Any other state is ignored here.
     */
    private val observer = Observer<QrcActivationState> {
        when (it) {
            is QrcActivationState.NotActivated -> onNotActivated(it.error)
            is QrcActivationState.Activating -> onActivating(it.subtitleStep)
            is QrcActivationState.Activated -> onActivated(it.enabled)
            else -> Unit
        }
    }

    override fun onBottomSheetExpanded() = viewModel.onBottomSheetExpanded()

    override fun onCreateBottomSheetContentView(): QrcActivationBottomSheetContentView =
        bottomSheetContentView.apply { listener = bottomSheetContentListener }

    override fun onDestroyView() {
        super.onDestroyView()

        // The lazily built content view lives as long as the fragment, not the view, so its
        // listener is dropped with the view, and it leaves the old hierarchy.
        bottomSheetContentView.listener = null
        (bottomSheetContentView.parent as? ViewGroup)?.removeView(bottomSheetContentView)
    }

    override fun onActivateClicked() {
        viewModel.onActivateClick()
    }

    override fun onPageChanged(position: Int, isLastPage: Boolean) {
        viewModel.onPageChanged(position, isLastPage)
    }

    override val activationPagerContent: ActivationPagerContent
        get() = viewModel.activationPagerContent

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so a recreated view does not keep an observer from the
        // previous view.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }
}
