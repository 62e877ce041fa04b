/*
 * Custom view that draws count dots in a row. Each dot takes a slot four radii wide, and the row
 * is centered horizontally and vertically. setNumberOfDots re-measures and redraws the view.
 * setSelectedItem only redraws and updates the description that screen readers read.
 */
package com.zalsavel.android.commons.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityEvent

/**
 * A row of dots, one per page; the selected one is drawn dark.
 */
class PagerViewIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {
    /**
     * A radius of 4 dp in pixels, for example 12 px at density 3.
     */
    private val radius = 4 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var count = 0
    private var selected = 0

    fun setNumberOfDots(count: Int) {
        this.count = count
        requestLayout()
        invalidate()
    }

    /**
     * With [notify] the change is also announced to accessibility services.
     */
    fun setSelectedItem(position: Int, notify: Boolean) {
        selected = position
        // Position 0 of 5 reads "1/5"; the count used is the one set at call time.
        contentDescription = "${position + 1}/$count"
        invalidate()
        if (notify) sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Three dots at radius 12 want 144 px plus padding, and resolveSize lets the parent's
        // constraints override that.
        val width = (radius * 4 * count).toInt() + paddingLeft + paddingRight
        val height = (radius * 2).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The first center sits two radii into its slot. With width 200, radius 12 and 3 dots, the
        // centers are at (200 − 144) / 2 + 24 = 52, then 100 and 148.
        val start = (width - radius * 4 * count) / 2 + radius * 2
        for (i in 0 until count) {
            paint.color = if (i == selected) Color.DKGRAY else Color.LTGRAY
            canvas.drawCircle(start + i * radius * 4, height / 2f, radius, paint)
        }
    }
}
