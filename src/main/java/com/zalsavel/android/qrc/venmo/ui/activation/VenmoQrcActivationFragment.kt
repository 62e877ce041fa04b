/*
 * Venmo screen of the activation flow. It forwards the activate click, switch changes, bottom
 * sheet expansion and link clicks to the view model it shares with the activity. It renders the
 * NotActivated, Activating and Activated states through base class hooks. The bottom sheet content
 * view is built once, lazily, from the Venmo resources and reused each time the view is recreated.
 * Its listener is attached when the view is handed out and detached in onDestroyView.
 */
package com.zalsavel.android.qrc.venmo.ui.activation

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.zalsavel.android.qrc.ui.activation.ActivationFragment
import com.zalsavel.android.qrc.ui.activation.ActivationPagerContent
import com.zalsavel.android.qrc.ui.activation.ActivationPagerItem
import com.zalsavel.android.qrc.ui.activation.QrcActivationBottomSheetContentView
import com.zalsavel.android.qrc.ui.activation.QrcActivationState
import com.zalsavel.android.qrc.ui.activation.QrcLinkType
import com.zalsavel.android.qrc.venmo.sdk.R

internal class VenmoQrcActivationFragment : ActivationFragment() {

    /**
     * Typed as the concrete object, not the interface, so the activation details title and body
     * can be read.
     */
    override val bottomSheetResources: VenmoActivationBottomSheetResources =
        VenmoActivationBottomSheetResources

    /**
     * The activity is the owner, so this is the same instance the activity observes and starts.
     */
    private val viewModel: VenmoQrcActivationViewModel by viewModels(
        ownerProducer = { requireActivity() }
    )

    /**
     * Any other state is ignored here; the activity still gets it through setState.
     */
    private val observer =
        Observer<QrcActivationState> { state ->
            when (state) {
                is QrcActivationState.NotActivated -> onNotActivated(state.error)
                is QrcActivationState.Activating -> onActivating(state.subtitleStep)
                is QrcActivationState.Activated -> onActivated(state.enabled)
                else -> Unit
            }
        }

    private val bottomSheetContentListener = object : QrcActivationBottomSheetContentView.Listener {
        override fun onLinkClick(type: QrcLinkType) {
            // The view model turns the link type into the value that onOpenLink takes.
            onOpenLink(viewModel.onLinkClick(type))
        }
    }

    /**
     * Tied to the fragment instance, not its view, so it outlives onDestroyView. The first access
     * needs the fragment attached, because requireContext throws otherwise.
     */
    private val bottomSheetContentView: QrcActivationBottomSheetContentView by lazy {
        QrcActivationBottomSheetContentView.create(requireContext(),
                getString(bottomSheetResources.activationDetailsTitle),
                getString(bottomSheetResources.activationDetailsBody)
            )
            .apply {
                listener = bottomSheetContentListener
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so observing stops when the view is destroyed and a
        // recreated view registers again without a duplicate observer.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }

    override fun onPageChanged(position: Int, isLastPage: Boolean) {
        // intentionally left blank
    }

    override fun onActivateClicked() {
        viewModel.onActivateClick()
    }

    override fun onBottomSheetExpanded() {
        viewModel.onBottomSheetExpanded()
    }

    override fun onCreateBottomSheetContentView(): View {
        // Attaches the listener again because onDestroyView clears it while the same lazy instance
        // is reused.
        return bottomSheetContentView.apply { listener = bottomSheetContentListener }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the listener so the content view cannot call into this fragment while it has no
        // view, and takes the content view out of the old hierarchy.
        bottomSheetContentView.listener = null
        (bottomSheetContentView.parent as? ViewGroup)?.removeView(bottomSheetContentView)
    }

    override fun onSwitchChanged(isChecked: Boolean) {
        viewModel.onSwitchChanged(isChecked)
    }

    /**
     * Holds one pager page: the Venmo activation image and its caption text.
     */
    override val activationPagerContent = ActivationPagerContent(
        listOf(
            ActivationPagerItem(
                R.string.venmo_qrc_activation_image_text,
                R.drawable.venmo_qrc_activation
            )
        )
    )
}
