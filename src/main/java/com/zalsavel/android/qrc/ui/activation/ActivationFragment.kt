/*
 * Runs an activation onboarding screen: a pager of pages on top and a bottom sheet holding a
 * header view plus content that a subclass supplies, along with the pager content, the sheet
 * resources and the handling of every callback. A tap on the header's activate button first checks
 * the fine location permission. If it is granted, the subclass's onActivateClicked runs. Otherwise
 * the permission is requested, or after a recorded denial the app settings screen opens, and a
 * grant arriving in the permission result resumes activation. The host pushes activation progress
 * through onNotActivated, onActivating and onActivated, which go to the header view.
 */
package com.zalsavel.android.qrc.ui.activation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zalsavel.android.qrc.activation.QrcActivationFailureReason
import com.zalsavel.android.qrc.sdk.api.R

private const val REQUEST_CODE_PERMISSION_ACTIVATE = 1020

internal abstract class ActivationFragment : Fragment() {

    /**
     * Per permission, true if the most recent request result refused it; held only in memory and
     * read to choose between asking again and opening settings.
     */
    private val deniedMap = mutableMapOf<String, Boolean>()
    /**
     * Registered as a field initializer, so it exists before the fragment is created, as the
     * result API requires. After recording denials it rechecks the live permission state rather
     * than the result map before continuing activation.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        for ((permission, granted) in results.entries) {
            deniedMap[permission] = !granted
        }
        if (isLocationPermissionGranted()) {
            onActivateClicked()
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so they count as granted without a
     * runtime check.
     */
    private fun isLocationPermissionGranted(): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun onRequestLocationPermission() {
        // No runtime permission model exists here, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        // Once the user has denied the permission, send them to the app settings instead of asking again
        val isPermissionDenied = deniedMap[Manifest.permission.ACCESS_FINE_LOCATION] == true
        if (isPermissionDenied) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // A package URI aimed at this app makes the details screen open for it.
            intent.data = Uri.fromParts("package", requireContext().packageName, null)
            startActivity(intent)
        } else {
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }

    private lateinit var pagerView: ActivationPagerView
    private lateinit var bottomSheetView: ActivationBottomSheetView
    private lateinit var toolbar: Toolbar

    abstract val activationPagerContent: ActivationPagerContent
    abstract val bottomSheetResources: ActivationBottomSheetResources
    abstract fun onPageChanged(position: Int, isLastPage: Boolean)
    abstract fun onBottomSheetExpanded()
    abstract fun onActivateClicked()
    abstract fun onSwitchChanged(isChecked: Boolean)
    abstract fun onCreateBottomSheetContentView(): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.activation_fragment, container, false)

    /**
     * The header view is held by lazy for the fragment's whole life, so it outlives the view
     * hierarchy. Its listener is cleared here along with the others, and it leaves the old
     * hierarchy so that a new view can take it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        pagerView.listener = null
        bottomSheetView.listener = null
        bottomSheetHeaderView.listener = null
        (bottomSheetHeaderView.parent as? ViewGroup)?.removeView(bottomSheetHeaderView)
    }

    /**
     * A null intent is ignored.
     */
    fun onOpenLink(intent: Intent?) {
        intent?.let { startActivity(it) }
    }

    /**
     * Gates activation on location permission, so the subclass's onActivateClicked only runs once
     * it is granted.
     */
    private val bottomSheetHeaderListener = object : ActivationBottomSheetHeaderView.Listener {
        override fun onActivateClicked() {
            if (isLocationPermissionGranted()) {
                this@ActivationFragment.onActivateClicked()
            } else {
                onRequestLocationPermission()
            }
        }

        override fun onEnableSwitchChanged(enable: Boolean) {
            this@ActivationFragment.onSwitchChanged(enable)
        }
    }

    /**
     * Built on first use, which needs an attached context and bottomSheetResources. Calls to
     * onNotActivated, onActivating or onActivated before attachment would therefore throw from
     * requireContext.
     */
    private val bottomSheetHeaderView: ActivationBottomSheetHeaderView by lazy {
        ActivationBottomSheetHeaderView.create(requireContext(), bottomSheetResources).apply {
            listener = bottomSheetHeaderListener
        }
    }

    private val bottomSheetViewListener = object : ActivationBottomSheetView.Listener {
        override fun onBottomSheetExpanded() {
            this@ActivationFragment.onBottomSheetExpanded()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pagerView = view.findViewById(R.id.activation_pager_view)
        bottomSheetView = view.findViewById(R.id.activation_bottom_sheet)

        pagerView.setContent(activationPagerContent)
        pagerView.listener = object : ActivationPagerView.Listener {
            override fun onPageChanged(position: Int, isLastPage: Boolean) {
                this@ActivationFragment.onPageChanged(position, isLastPage)
            }
        }

        bottomSheetView.listener = bottomSheetViewListener
        // The header instance is reused across view recreations and onDestroyView nulls its
        // listener, so it is set again here.
        bottomSheetHeaderView.listener = bottomSheetHeaderListener
        // This works on a recreated view only because onDestroyView removed the header from its
        // previous parent.
        bottomSheetView.setHeaderView(bottomSheetHeaderView)
        bottomSheetView.setContentView(onCreateBottomSheetContentView())

        toolbar = view.findViewById(R.id.toolbar)
        // The title field is a string resource id, resolved here.
        toolbar.title = getString(bottomSheetResources.title)
        toolbar.setNavigationOnClickListener {
            requireActivity().finish()
        }

        val anim = AnimationUtils.loadAnimation(requireContext(), R.anim.bottom_sheet_bounce).apply {
            // A tension of 2.5 makes the bounce run past its end and spring back, which is
            // stronger than the interpolator's default.
            interpolator = OvershootInterpolator(2.5f)
        }
        bottomSheetView.startAnimation(anim)
    }

    fun onNotActivated(error: QrcActivationFailureReason?) {
        bottomSheetHeaderView.onNotActivated(error)
    }

    fun onActivating(subtitleStep: Int) {
        bottomSheetHeaderView.onActivating(subtitleStep)
    }

    fun onActivated(enabled: Boolean) {
        bottomSheetHeaderView.onActivated(enabled)
    }
}
