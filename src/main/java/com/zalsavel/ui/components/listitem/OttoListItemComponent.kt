/*
 * Compound row view that inflates its own layout into itself. Its setters write straight to the
 * child text and icon views, or to the row itself for the type and the accessibility description.
 * Each setter is independent, so the setters can be called in any order once the view exists.
 */
package com.zalsavel.ui.components.listitem

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.widget.ImageViewCompat
import com.zalsavel.android.sdk.core.R

/**
 * List row with a leading text and a trailing icon.
 */
class OttoListItemComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val leadingPrimaryText: TextView
    private val trailingIcon: ImageView

    init {
        // Inflated into this LinearLayout, so the two lookups below find their views only after
        // this call.
        inflate(context, R.layout.otto_list_item_component, this)
        leadingPrimaryText = findViewById(R.id.otto_list_item_leading_primary_text)
        trailingIcon = findViewById(R.id.otto_list_item_trailing_icon)
    }

    /**
     * An interactive item takes clicks and focus.
     */
    fun setListItemType(type: ListItemTypes) {
        // Any type other than INTERACTIVE turns both clicks and focus off.
        isClickable = type == ListItemTypes.INTERACTIVE
        isFocusable = type == ListItemTypes.INTERACTIVE
    }

    fun setLeadingPrimaryText(text: String) {
        leadingPrimaryText.text = text
    }

    fun setLeadingPrimaryTextColor(@ColorInt color: Int) {
        leadingPrimaryText.setTextColor(color)
    }

    fun setTrailingIconDrawable(@DrawableRes drawable: Int) {
        trailingIcon.setImageResource(drawable)
    }

    fun setTrailingIconTint(@ColorInt color: Int) {
        // One colour for all states, applied through ImageViewCompat so the tint is also set on
        // platform versions without ImageView's own tint support.
        ImageViewCompat.setImageTintList(trailingIcon, ColorStateList.valueOf(color))
    }

    /**
     * Read out for the whole row instead of its parts.
     */
    fun setGroupContentDescription(description: String) {
        contentDescription = description
    }
}
