/*
 * Binds a list of OttoActionPanelOption values into RecyclerView rows, each shown as an
 * interactive OttoListItemComponent. Each row is styled by whether the option has its own icon and
 * whether it is destructive. Subclasses may add one header at position 0 and one footer at the
 * last position by overriding the open hooks, which by default turn both off. Adapter positions
 * map to option indices by subtracting one when a header exists. Clicking a row first runs the
 * option's own listener with its label and then the adapter-wide OnItemClicked listener.
 */
package com.zalsavel.ui.components.actionpanel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.components.listitem.ListItemTypes
import com.zalsavel.ui.components.listitem.OttoListItemComponent

/**
 * Adapter that manages the list of options to be displayed in the Action Panel.
 */
internal open class OttoActionPanelOptionAdapter(
        val context: Context,
        /**
         * The options to be displayed in the Action Panel.
         * @see [OttoActionPanelOption]
         */
        val options: List<OttoActionPanelOption>,
        private var itemClickListener: OnItemClicked? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Horizontal padding for every option row, resolved once at construction.
     */
    private val grid3x = context.resources.getDimensionPixelSize(R.dimen.grid_3x)

    /**
     * View type ids that both onCreateViewHolder and onBindViewHolder branch on.
     */
    private val TYPE_HEADER = 0
    private val TYPE_ITEM = 1
    private val TYPE_FOOTER = 2

    /**
     * For example, with a header, position 1 maps to options[0]; the footer needs no adjustment
     * because it comes after all options.
     */
    private fun getItemPosition(position: Int): Int {
        var index = position
        if (hasHeaderView()) {
            index--
        }
        return index
    }

    override fun getItemCount(): Int {
        val headerCount = if (hasHeaderView()) 1 else 0
        val footerCount = if (hasFooterView()) 1 else 0
        // For example, 3 options with a header and a footer give 5 rows: 0 is the header, 1 to 3
        // are options and 4 is the footer.
        return options.size + headerCount + footerCount
    }

    /**
     * The header check runs first, so with no options but both extras, position 0 is the header
     * and position 1 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return if (hasHeaderView() && position == 0) {
            TYPE_HEADER
        } else if (hasFooterView() && position == itemCount - 1) {
            TYPE_FOOTER
        } else {
            TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == TYPE_HEADER) {
            onBindHeaderViewHolder(holder, position)
        } else if (viewType == TYPE_ITEM) {
            // Only TYPE_ITEM positions reach here, so the shifted index always falls within
            // options.
            val option = options[getItemPosition(position)]
            val viewHolder = holder as ViewHolder

            val listItemComponent: OttoListItemComponent = viewHolder.listItemView

            listItemComponent.setListItemType(ListItemTypes.INTERACTIVE)
            listItemComponent.setLeadingPrimaryText(option.optionLabel)

            // Only left and right are replaced; top and bottom keep the layout's padding.
            listItemComponent.setPadding(grid3x, listItemComponent.paddingTop, grid3x,
                    listItemComponent.paddingBottom)


            // With no icon of its own, the row shows a right arrow tinted secondary, or the error
            // colour if the option is destructive.
            if (option.optionIconResId == null) {
                listItemComponent.setTrailingIconDrawable(R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m)

                val iconColor = if (option.optionIsDestructive) R.color.iconErrorSmall else R.color.iconSecondary
                listItemComponent.setTrailingIconTint(
                    ResourcesCompat.getColor(
                        listItemComponent.resources,
                        iconColor,
                        listItemComponent.context.theme
                    )
                )

            } else {
                // The option's own icon is tinted with the default colour unless the option is
                // destructive.
                listItemComponent.setTrailingIconDrawable(option.optionIconResId)

                val iconColor = if (option.optionIsDestructive) R.color.iconErrorSmall else R.color.iconDefault
                listItemComponent.setTrailingIconTint(
                    ResourcesCompat.getColor(
                        listItemComponent.resources,
                        iconColor,
                        listItemComponent.context.theme
                    )
                )

            }

            listItemComponent.setGroupContentDescription(option.optionContentDescription)

            // Destructive options also get error-coloured label text.
            val textColor = if (option.optionIsDestructive) R.color.textError else R.color.textDefault
            listItemComponent.setLeadingPrimaryTextColor(
                ResourcesCompat.getColor(
                    listItemComponent.resources,
                    textColor,
                    listItemComponent.context.theme
                )
            )

            // The listener is set again on each bind, so a recycled row always refers to its
            // current option; the position passed on is the adapter position, header offset
            // included, not the index in options.
            listItemComponent.setOnClickListener {
                option.optionCustomActionListener?.invoke(option.optionLabel)
                itemClickListener?.onItemClick(option, position)
            }
        } else if (viewType == TYPE_FOOTER) {
            onBindFooterViewHolder(holder, position)
        }
    }

    /**
     * If a header or footer hook returns null, viewHolder stays null and the method throws, so a
     * subclass that enables a header or footer must override both its layout and holder hooks.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        if (viewType == TYPE_HEADER) {
            val headerViewLayout = getHeaderViewLayout()
            if (headerViewLayout != null) {
                val header =
                        LayoutInflater.from(parent.context).inflate(headerViewLayout, parent, false)
                viewHolder = getHeaderViewHolder(header)
            }
        } else if (viewType == TYPE_ITEM) {
            val item = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_action_panel_option, parent, false)
            viewHolder = ViewHolder(item)
        } else if (viewType == TYPE_FOOTER) {
            val footerViewLayout = getFooterViewLayout()
            if (footerViewLayout != null) {
                val footer =
                        LayoutInflater.from(parent.context).inflate(footerViewLayout, parent, false)
                viewHolder = getFooterViewHolder(footer)
            }
        }
        return viewHolder
            ?: throw IllegalArgumentException("The view does not have a ViewHolder. You cannot pass arbitrary views to this method, they should be created by the Adapter")
    }

    /**
     * Click listener on the Items in the Action Panel.
     */
    fun setOnItemClickListener(itemClickListener: OnItemClicked) {
        // Replaces any listener given to the constructor, since only one is kept.
        this.itemClickListener = itemClickListener
    }

    open fun getFooterViewHolder(view: View): RecyclerView.ViewHolder? {
        return null
    }

    open fun getFooterViewLayout(): Int? {
        return null
    }

    open fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder? {
        return null
    }

    @LayoutRes
    open fun getHeaderViewLayout(): Int? {
        return null
    }

    /**
     * Returning true adds one row to getItemCount and makes the last position the footer.
     */
    open fun hasFooterView(): Boolean {
        return false
    }

    /**
     * Returning true moves every option down one position through getItemPosition.
     */
    open fun hasHeaderView(): Boolean {
        return false
    }

    open fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looked up once per holder and reused on every bind.
         */
        val listItemView: OttoListItemComponent = view.findViewById(R.id.list_item_option)

    }

    /**
     * Called after the option's own listener has run, with the adapter position of the clicked
     * row.
     */
    interface OnItemClicked {
        fun onItemClick(option: OttoActionPanelOption, position: Int)
    }

}
