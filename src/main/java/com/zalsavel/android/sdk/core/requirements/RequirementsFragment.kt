/*
 * Checks the requirements passed in its arguments and reports through a fragment result once they
 * are met or the user cancels. The builder stores the requirement names and, optionally, auth
 * scopes in the arguments. While started, the fragment observes the requirements checker, rechecks
 * on every resume, and shows those denied requirements that were asked for. The request button
 * asks for the first missing requirement through the dispatcher, which also receives the
 * permission and activity results; answer sends a result at most once.
 */
package com.zalsavel.android.sdk.core.requirements

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.sdk.core.R
import com.zalsavel.payments.android.readers.core.RequirementsChecker
import com.zalsavel.payments.android.readers.core.network.extensions.toAuthScopes
import com.zalsavel.payments.android.ui.util.RequirementRequestDispatcher

/**
 * Shows which of its requirements are missing and asks for them one by one. Answers the fragment
 * result [RESULT_TAG] with [RESULT_CODE_FULFILLED] once all hold (sign-in covering the scope, when
 * one is given), or [RESULT_CODE_CANCELLED] when the user gives up.
 */
class RequirementsFragment : Fragment(R.layout.requirements_fragment) {

    class Builder {
        private val requirements = mutableListOf<Requirement>()
        private var scope: Scope? = null

        /**
         * Duplicates are kept. Requirements are stored by enum name and restored with valueOf.
         */
        fun requirement(requirement: Requirement) = apply { requirements += requirement }

        fun scope(scope: Scope) = apply { this.scope = scope }

        fun build(): RequirementsFragment = RequirementsFragment().apply {
            arguments = bundleOf(
                ARG_REQUIREMENTS to requirements.map { it.name }.toTypedArray(),
                ARG_AUTH_SCOPES to scope?.toAuthScopes()
            )
        }
    }

    private lateinit var checker: RequirementsChecker
    private lateinit var dispatcher: RequirementRequestDispatcher
    private var missing: List<Requirement> = emptyList()
    private var answered = false

    /**
     * Parsed from the arguments on every access, and a missing array gives an empty list.
     */
    private val required: List<Requirement>
        get() = requireArguments().getStringArray(ARG_REQUIREMENTS).orEmpty().map { Requirement.valueOf(it) }

    private val observer = object : StateObserver<RequirementsChecker.State> {
        override fun onNext(value: RequirementsChecker.State) {
            // Any state other than Denied counts as nothing missing, and denied requirements that
            // were not asked for are ignored.
            val denied = (value as? RequirementsChecker.State.Denied)?.requirements.orEmpty()
            val missing = denied.filter { it in required }
            val scopes = requireArguments().getStringArray(ARG_AUTH_SCOPES)
            // When nothing else is missing but sign-in is required and scopes were given, sign-in
            // counts only if a token exists for those scopes. For example, an empty denied list
            // with Authentication required and no token still shows Authentication as missing.
            if (missing.isEmpty() && scopes != null && Requirement.Authentication in required) {
                ZettleAuth.instance.getAccessTokenOrNullAsync(scopes) { token ->
                    activity?.runOnUiThread {
                        show(if (token == null) listOf(Requirement.Authentication) else emptyList())
                    }
                }
            } else {
                show(missing)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checker = RequirementsChecker.create(requireContext())
        dispatcher = RequirementRequestDispatcher(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.requirements_request).setOnClickListener {
            missing.firstOrNull()?.let { dispatcher.request(this, it) }
        }
        view.findViewById<Button>(R.id.requirements_cancel).setOnClickListener { answer(RESULT_CODE_CANCELLED) }
    }

    override fun onStart() {
        super.onStart()
        checker.state.addObserver(observer)
    }

    override fun onResume() {
        super.onResume()
        // Rechecking on every resume refreshes what is missing after the user returns from a
        // permission dialog or a settings screen.
        RequirementsChecker.recheck()
    }

    override fun onStop() {
        checker.state.removeObserver(observer)
        super.onStop()
    }

    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        dispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        dispatcher.onActivityResult(requestCode)
    }

    private fun show(missing: List<Requirement>) {
        this.missing = missing
        if (missing.isEmpty()) {
            answer(RESULT_CODE_FULFILLED)
            return
        }
        // Before the view exists, or after it is destroyed, only the stored list changes.
        val view = view ?: return
        view.findViewById<TextView>(R.id.requirements_missing).text =
            missing.joinToString("\n") { getString(describe(it)) }
    }

    private fun describe(requirement: Requirement): Int = when (requirement) {
        Requirement.FineLocationPermission -> R.string.requirements_fine_location_permission
        Requirement.LocationEnabled -> R.string.requirements_location_enabled
        Requirement.BluetoothEnabled -> R.string.requirements_bluetooth_enabled
        Requirement.Authentication -> R.string.requirements_authentication
    }

    private fun answer(code: Int) {
        // Sends at most one result, and none while the fragment is not added.
        if (answered || !isAdded) return
        answered = true
        parentFragmentManager.setFragmentResult(RESULT_TAG, bundleOf(RESULT_EXTRA_CODE to code))
    }

    private companion object {
        const val RESULT_TAG = "RequirementsFragment:RESULT_TAG"
        const val RESULT_EXTRA_CODE = "RequirementsFragment:RESULT_EXTRA_CODE"
        const val RESULT_CODE_FULFILLED = 1
        const val RESULT_CODE_CANCELLED = 2
        const val ARG_REQUIREMENTS = "RequirementsFragment:REQUIREMENTS"
        const val ARG_AUTH_SCOPES = "RequirementsFragment:AUTH_SCOPES"
    }
}
