/*
 * Adapts a list of SelectOption objects into rows for SelectComponent and turns row clicks into
 * changes to the options' own state. getView reuses rows through a ViewHolder kept in the row tag,
 * then populateRowView shows the name, bold weight, description and the control that fits the
 * component type. A click goes to optionClicked, which changes option states and then reports to
 * the listener for the type: the full selected list for MULTI, or the clicked option and its index
 * otherwise. The filter keeps every row listed.
 */
package com.zalsavel.ui.components.selectcomponent

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent

/**
 * Custom adapter for holding a list that is displayed as a dropdown in [SelectComponent].
 */
internal class SelectComponentAdapter(
    context: Context,
    private val options: List<SelectOption>,
    private val singleItemListener:  OnSingleItemClicked,
    private val type: SelectComponent.Type,
    private val multiItemListener:  OnMultipleItemsSelected
) : ArrayAdapter<SelectOption>(context, R.layout.select_list_item) {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Filtering gives back empty results and only invalidates the data set, so typed text never
     * hides rows because getCount still reads the full options list.
     */
    private val noFilter = object : Filter() {

        override fun performFiltering(constraint: CharSequence?) = FilterResults()

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            notifyDataSetInvalidated()
        }

        // The text put into the field for a chosen result is the option's name.
        override fun convertResultToString(resultValue: Any): String = (resultValue as SelectOption).name
    }

    /**
     * Toggle rules, for example: in MULTI, clicking a SELECTED option sets it to DEFAULT and
     * clicking a DEFAULT one selects it; in SINGLE_RADIOBUTTON a click always selects; in SINGLE a
     * second click on the selected option sets it back to DEFAULT.
     */
    private fun optionClicked(option: SelectOption) {
        if (type == SelectComponent.Type.SINGLE_RADIOBUTTON || option.state != SelectOptionState.SELECTED) {
            option.state = SelectOptionState.SELECTED
        } else {
            option.state = SelectOptionState.DEFAULT
        }

        if (type == SelectComponent.Type.MULTI) {
            // The full list is sent and the rows are redrawn so every check box matches the new
            // states.
            multiItemListener.onMultipleItemsSelected(selectedItems)
            notifyDataSetChanged()
        } else {
            singleItemListener.onSingleItemClicked(option, options.indexOf(option))
            // Other options are matched by uuid, not by identity, and any that are still selected
            // are reset so at most the clicked option stays SELECTED.
            options.filter { it.uuid != option.uuid }.forEach() { anOption ->
                if (anOption.state == SelectOptionState.SELECTED) {
                    anOption.state = SelectOptionState.DEFAULT
                }
            }
        }
    }

    private fun populateRowView(option: SelectOption, viewHolder: ViewHolder) {
        viewHolder.textView.text = option.name

        if (option.state == SelectOptionState.SELECTED) {
            // Typeface.create starts from the current typeface, so only the weight changes and the
            // font family is kept.
            viewHolder.textView.typeface = Typeface.create(viewHolder.textView.typeface, Typeface.BOLD)
        } else {
            viewHolder.textView.typeface = Typeface.create(viewHolder.textView.typeface, Typeface.NORMAL)
        }

        if (option.description != null) {
            viewHolder.descriptionView.text = option.description
            viewHolder.descriptionView.visibility = View.VISIBLE
        } else {
            viewHolder.descriptionView.visibility = View.GONE
        }

        // Only the control for this type is made visible; the other controls stay as the layout
        // defines them.
        when (type) {
            SelectComponent.Type.SINGLE -> if (option.iconResId != null) {
                viewHolder.imageView.setImageResource(option.iconResId)
                viewHolder.imageView.contentDescription = option.name
                viewHolder.imageView.visibility = View.VISIBLE
            } else {
                viewHolder.imageView.visibility = View.GONE
            }
            SelectComponent.Type.SINGLE_RADIOBUTTON -> {
                viewHolder.radioButton.isChecked = option.state == SelectOptionState.SELECTED
                viewHolder.radioButton.visibility = View.VISIBLE
            }
            SelectComponent.Type.MULTI -> {
                viewHolder.checkBox.isChecked = option.state == SelectOptionState.SELECTED
                viewHolder.checkBox.visibility = View.VISIBLE
            }
        }
    }

    /**
     * This is computed again on each read and keeps the order of options.
     */
    val selectedItems: List<SelectOption>
        get() = options.filter { it.state == SelectOptionState.SELECTED }

    /**
     * Returning false makes the list ask isEnabled for each position.
     */
    override fun areAllItemsEnabled(): Boolean = options.none { it.state == SelectOptionState.DISABLED }

    override fun getCount(): Int = options.size

    /**
     * A new row is inflated on every call, and convertView is not reused; only the name and the
     * enabled state are bound here.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = layoutInflater.inflate(R.layout.select_list_item, parent, false)
        val viewHolder = ViewHolder(view)

        val option = options[position]
        viewHolder.textView.text = option.name
        view.isEnabled = option.state != SelectOptionState.DISABLED
        return view
    }

    override fun getFilter() = noFilter

    override fun getItem(position: Int): SelectOption = options[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val option = options[position]

        val row: View
        val viewHolder: ViewHolder

        // A new row gets its ViewHolder stored in its tag, and a reused row reads it back, so
        // findViewById runs once per inflated row.
        if (convertView == null) {
            row = layoutInflater.inflate(R.layout.select_list_item, parent, false)

            viewHolder = ViewHolder(row)
            row.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
            row = convertView
        }

        row.isSelected = option.state == SelectOptionState.SELECTED
        row.isEnabled = option.state != SelectOptionState.DISABLED
        // The listener is set again on each bind so a reused row acts on the option it now shows.
        row.setOnClickListener { optionClicked(option) }

        populateRowView(option, viewHolder)

        return row
    }

    override fun isEnabled(position: Int) = options[position].state != SelectOptionState.DISABLED

    inner class ViewHolder internal constructor(view: View) {
        val textView: TextView = view.findViewById(R.id.select_item_text)
        val descriptionView: TextView = view.findViewById(R.id.select_item_description)
        val imageView: ImageView = view.findViewById(R.id.select_item_icon)
        val checkBox: SelectControlComponent = view.findViewById(R.id.select_item_checkbox)
        val radioButton: SelectControlComponent = view.findViewById(R.id.select_item_radiobutton)
    }

    /**
     * Callback triggered when a single item is clicked.
     */
    internal interface OnSingleItemClicked {
        fun onSingleItemClicked(option: SelectOption, position: Int)
    }

    /**
     * Callback triggered when multiple items are selected.
     */
    interface OnMultipleItemsSelected {
        fun onMultipleItemsSelected(selectedOptions: List<SelectOption>)
    }

}
