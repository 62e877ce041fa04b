/*
 * Wraps a ViewPager2 and a dot indicator. setContent fills the adapter, sizes the dots and shows
 * them only when there are several pages. On each page selection the callback moves the selected
 * dot and, for multi-page content, tells the listener the position and whether it is the last
 * page.
 */
package com.zalsavel.android.qrc.ui.activation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zalsavel.android.commons.ui.PagerViewIndicator
import com.zalsavel.android.qrc.sdk.api.R

internal class ActivationPagerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            pagerDotIndicator.setSelectedItem(position, notify = true)
            // Single-page content never reports a change. With three pages, selecting position 2
            // reports isLastPage = true.
            if (adapter.getItemCount() > 1) {
                val isLastPage = position == adapter.getItemCount() - 1
                listener?.onPageChanged(position, isLastPage)
            }
        }
    }

    private lateinit var pagerView: ViewPager2
    private lateinit var pagerDotIndicator: PagerViewIndicator
    private lateinit var adapter: ViewPagerAdapter

    interface Listener {
        fun onPageChanged(position: Int, isLastPage: Boolean)
    }

    var listener: Listener? = null

    init {
        inflate(context, R.layout.activation_pager_view, this)
        pagerView = findViewById(R.id.activation_viewpager)
        pagerDotIndicator = findViewById(R.id.activation_pager_indicator)
        adapter = ViewPagerAdapter()

        // Stays hidden until setContent finds more than one page.
        pagerDotIndicator.visibility = View.INVISIBLE
        pagerView.setAdapter(adapter)
        pagerView.registerOnPageChangeCallback(pageChangeListener)

        (pagerView.getChildAt(0) as? RecyclerView)?.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
    }

    fun setContent(content: ActivationPagerContent) {
        adapter.setContent(content)
        pagerDotIndicator.setNumberOfDots(adapter.getItemCount())
        pagerDotIndicator.setSelectedItem(0, notify = false)
        // With zero or one page the indicator stays INVISIBLE, so it keeps its space in the
        // layout.
        pagerDotIndicator.visibility = if (adapter.getItemCount() > 1) View.VISIBLE else View.INVISIBLE
    }
}
