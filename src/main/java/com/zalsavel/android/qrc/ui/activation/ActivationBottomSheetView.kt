/*
 * Frame layout that becomes a draggable bottom sheet: on attach, it takes the BottomSheetBehavior
 * from its own layout params, sets the peek height and registers a callback. The caller supplies
 * the header and the scrolling content through setHeaderView and setContentView. Sliding the sheet
 * fades the drag indicator and the outer shadow. Scrolling the content crossfades the divider with
 * its shadow, and a click on the header area toggles the sheet between expanded and collapsed.
 */
package com.zalsavel.android.qrc.ui.activation

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.widget.NestedScrollView
import androidx.core.widget.NestedScrollView.OnScrollChangeListener
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.from
import com.zalsavel.android.qrc.sdk.api.R

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ActivationBottomSheetView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {
    /**
     * Told each time the sheet settles in the expanded state; nothing is sent while it is null.
     */
    var listener: Listener? = null
    /**
     * Assigned only in onAttachedToWindow, so the header click handler depends on the view being
     * attached.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    private val bottomSheetCallback: BottomSheetCallback = object : BottomSheetCallback() {
        private val interpolator: FastOutSlowInInterpolator = FastOutSlowInInterpolator()
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // slideOffset is 1 when expanded and 0 when collapsed, so alpha goes from 0 when
            // expanded to 1 when collapsed. A hiding offset such as -0.5 gives 1.5, which is
            // clamped to 1, and an offset of 0.5 gives the interpolated value at the midpoint.
            val interpolation = interpolator.getInterpolation(
                max(0f, min(1f, abs(1f - slideOffset)))
            )
            bottomSheetDragIndicator.alpha = interpolation
            bottomSheetShadow.alpha = interpolation
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == STATE_EXPANDED) listener?.onBottomSheetExpanded()
        }
    }

    private val scrollViewOnScrollChangeListener: NestedScrollView.OnScrollChangeListener = object : NestedScrollView.OnScrollChangeListener {
        private val interpolator = FastOutSlowInInterpolator()
        // 40 dp converted to pixels with the system display density, for example 120 px at density
        // 3.
        private val topZone = (40f * Resources.getSystem().displayMetrics.density).toInt()
        override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
            // Over the first topZone pixels of scroll, the divider shadow fades in while the
            // divider fades out. With a topZone of 120, a scrollY of 60 gives the midpoint, and
            // any scrollY of 120 or more leaves only the shadow visible.
            val interpolation = interpolator.getInterpolation(
                max(0f, min(1f, abs(scrollY / topZone.toFloat())))
            )
            bottomSheetDividerShadow.alpha = interpolation
            bottomSheetDivider.alpha = 1f - interpolation
        }
    }

    private val bottomSheetShadow: View
    private val bottomSheetDivider: View
    private val bottomSheetDividerShadow: View
    private val bottomSheetDragIndicator: View
    private val bottomSheetRoot: View
    private val bottomSheetHeaderContainer: ViewGroup
    private val bottomSheetHeaderClickArea: View
    private val bottomSheetScrollView: NestedScrollView

    init {
        inflate(context, R.layout.activation_bottom_sheet_view, this)
        bottomSheetHeaderContainer = findViewById(R.id.activation_bottom_sheet_header_container)
        bottomSheetShadow = findViewById(R.id.activation_fragment_bottom_sheet_shadow)
        bottomSheetDivider = findViewById(R.id.activation_bottom_sheet_content_divider)
        bottomSheetDividerShadow = findViewById(R.id.activation_bottom_sheet_content_divider_shadow)
        bottomSheetDragIndicator = findViewById(R.id.activation_bottom_sheet_content_drag_indicator)
        bottomSheetRoot = findViewById(R.id.activation_bottom_sheet_content_root)
        bottomSheetHeaderClickArea = findViewById(R.id.activation_bottom_sheet_header_click_area)
        bottomSheetScrollView = findViewById(R.id.activation_bottom_sheet_scroll_view)
        bottomSheetScrollView.setOnScrollChangeListener(scrollViewOnScrollChangeListener)

        bottomSheetHeaderClickArea.setOnClickListener {
            // Any state other than expanded, including dragging or settling, leads to expanding.
            val newSheetState = if (bottomSheetBehavior.state == STATE_EXPANDED) STATE_COLLAPSED else STATE_EXPANDED
            bottomSheetBehavior.state = newSheetState
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // from requires this view's layout params to be CoordinatorLayout params carrying a
        // BottomSheetBehavior, and it throws IllegalArgumentException otherwise.
        bottomSheetBehavior = from(this)
        bottomSheetBehavior.peekHeight = resources.getDimensionPixelSize(R.dimen.qrc_activation_bottom_sheet_peek)
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback)
    }

    fun setContentView(contentView: View?) {
        // A NestedScrollView takes only one direct child, so a second call throws
        // IllegalStateException.
        bottomSheetScrollView.addView(contentView)
    }

    fun setHeaderView(headerView: View?) {
        // Each call appends to the header container rather than replacing what is already there.
        bottomSheetHeaderContainer.addView(headerView)
    }

    interface Listener {
        fun onBottomSheetExpanded()
    }
}
