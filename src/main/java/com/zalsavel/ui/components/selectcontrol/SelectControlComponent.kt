package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton

/**
 * Check control of the components: a checkbox by default, a radio button when the layout gives it
 * the single-choice button drawable.
 */
open class SelectControlComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : CheckBox(context, attrs) {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(view: View?, checked: Boolean)
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        super.setOnCheckedChangeListener(listener?.let {
            CompoundButton.OnCheckedChangeListener { view, checked -> it.onCheckedChanged(view, checked) }
        })
    }
}
