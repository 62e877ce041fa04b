/*
 * Shows the failure screen of a payment. onCreateView inflates the layout, onViewCreated binds the
 * title, subtitle and dismiss button, and setState fills them from a Failed state by mapping its
 * reason to resources from fragmentResources. setState uses the lateinit views, so it must run
 * after onViewCreated; any state other than Failed is ignored. After filling the views it moves
 * accessibility focus to the title, at most once per activity, through a flag kept in an
 * activity-scoped view model. Subclasses supply the resources and decide what dismissal does.
 */
package com.zalsavel.android.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.zalsavel.android.commons.accessibility.requestAccessibilityFocus
import com.zalsavel.android.qrc.sdk.api.R
import com.zalsavel.android.qrc.transaction.QrcTransactionFailureReason

internal abstract class FailedFragment : Fragment() {
    private lateinit var dismissBtn: Button
    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView

    /**
     * Scoped to the host activity, so the focus flag is shared with the activity's other fragments
     * and outlives recreation of this one.
     */
    private val a11yViewModel by viewModels<A11yPaymentViewModel>(ownerProducer = { requireActivity() })

    abstract val fragmentResources: FailedFragmentResources

    /**
     * Waits 100 ms before focusing the title. The flag is checked inside the delayed block, so
     * repeated setState calls move focus only the first time.
     */
    private fun requestInitialFocus() =
        titleText.postDelayed({
            if (a11yViewModel.isFailedMessageFocused) return@postDelayed
            a11yViewModel.isFailedMessageFocused = true

            titleText.requestAccessibilityFocus()
        }, 100L)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.qrc_payment_failed_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        titleText = view.findViewById(R.id.qrc_payment_failure_title)
        subTitleText = view.findViewById(R.id.qrc_payment_failure_sub_title)
        dismissBtn = view.findViewById(R.id.qrc_payment_failure_dismiss)
        dismissBtn.setText(fragmentResources.dismissButton)
        // The content description repeats the button's own text resource.
        dismissBtn.contentDescription = getString(fragmentResources.dismissButton)
    }

    fun setState(state: QrcPaymentState) {
        if (state is QrcPaymentState.Failed) {
            // Click handling is attached only once a Failed state arrives.
            dismissBtn.setOnClickListener {
                onDismissButtonClicked()
            }
            // Both cancellation reasons share one title, and any reason not listed falls back to
            // the technical error title.
            val titleRes = when (state.reason) {
                is QrcTransactionFailureReason.CancelledByMerchant -> fragmentResources.cancelledTitle
                is QrcTransactionFailureReason.CancelledByBuyer -> fragmentResources.cancelledTitle
                is QrcTransactionFailureReason.NetworkError -> fragmentResources.noInternetConnectionTitle
                is QrcTransactionFailureReason.ProductWithoutDescription -> fragmentResources.productWithoutDescriptionTitle
                is QrcTransactionFailureReason.Timeout -> fragmentResources.previouslyTimeoutTitle
                is QrcTransactionFailureReason.LocationFetchFailed -> fragmentResources.locationFetchingTitle
                is QrcTransactionFailureReason.ActivationNotCompleted -> fragmentResources.onboardingNotCompletedTitle
                else -> fragmentResources.technicalErrorTitle
            }
            // A null result means no subtitle, so merchant cancellation and a failed location
            // fetch show the title alone.
            val subTitleRes = when (state.reason) {
                is QrcTransactionFailureReason.CancelledByMerchant -> null
                is QrcTransactionFailureReason.CancelledByBuyer -> fragmentResources.cancelledByCustomerBody
                is QrcTransactionFailureReason.NetworkError -> fragmentResources.noInternetConnectionSubTitle
                is QrcTransactionFailureReason.ProductWithoutDescription -> fragmentResources.productWithoutDescriptionBody
                is QrcTransactionFailureReason.Timeout -> fragmentResources.previouslyTimeoutBody
                is QrcTransactionFailureReason.LocationFetchFailed -> null
                is QrcTransactionFailureReason.ActivationNotCompleted -> fragmentResources.onboardingNotCompletedBody
                else -> fragmentResources.technicalErrorBody
            }
            titleText.visibility = View.VISIBLE
            titleText.setText(titleRes)
            if (subTitleRes != null) {
                subTitleText.setText(subTitleRes)
                subTitleText.visibility = View.VISIBLE
                subTitleText.importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
            } else {
                // INVISIBLE keeps the subtitle's layout space, and excluding the view from
                // accessibility makes screen readers skip its old text.
                subTitleText.visibility = View.INVISIBLE
                subTitleText.importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            requestInitialFocus()
        }
    }

    /**
     * Called from the dismiss button's listener, and each subclass defines what happens next.
     */
    abstract fun onDismissButtonClicked()
}
