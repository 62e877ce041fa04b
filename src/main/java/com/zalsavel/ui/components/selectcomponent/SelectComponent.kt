/*
 * Dropdown select built on AutoCompleteTextView. Typing is disabled and a click opens the list.
 * setOptions installs an adapter with both click listeners and the chosen Type. Selections come
 * back from the adapter, replace the text with the chosen names and notify listener.
 */
package com.zalsavel.ui.components.selectcomponent

import android.content.Context
import android.util.AttributeSet
import android.widget.AutoCompleteTextView

/**
 * Read-only field that opens a dropdown of [SelectOption]s on click and shows the names of the
 * selected ones.
 */
class SelectComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AutoCompleteTextView(context, attrs) {

    enum class Type {
        SINGLE,
        SINGLE_RADIOBUTTON,
        MULTI
    }

    interface OnSelectionChangedListener {
        fun onSelectionChanged(selectedOptions: List<SelectOption>)
    }

    /**
     * Notified only from adapter callbacks, not by setOptions.
     */
    var listener: OnSelectionChangedListener? = null

    private val singleItemListener = object : SelectComponentAdapter.OnSingleItemClicked {
        override fun onSingleItemClicked(option: SelectOption, position: Int) {
            // A single click yields a one-item list only if the adapter marked the option
            // SELECTED. Otherwise the list is empty and the text is cleared.
            val selected = listOf(option).filter { it.state == SelectOptionState.SELECTED }
            // Passing false stops setText from filtering, so the dropdown is not refiltered or
            // reopened.
            setText(selected.joinToString { it.name }, false)
            dismissDropDown()
            listener?.onSelectionChanged(selected)
        }
    }

    private val multiItemListener = object : SelectComponentAdapter.OnMultipleItemsSelected {
        override fun onMultipleItemsSelected(selectedOptions: List<SelectOption>) {
            setText(selectedOptions.joinToString { it.name }, false)
            listener?.onSelectionChanged(selectedOptions)
        }
    }

    init {
        // A null key listener blocks typing while clicks still open the list.
        keyListener = null
        setOnClickListener { showDropDown() }
    }

    fun setOptions(options: List<SelectOption>, type: Type) {
        setAdapter(SelectComponentAdapter(context, options, singleItemListener, type, multiItemListener))
        // The initial text shows the options already SELECTED, joined by ", ", for example "Red,
        // Blue".
        setText(options.filter { it.state == SelectOptionState.SELECTED }.joinToString { it.name }, false)
    }
}
