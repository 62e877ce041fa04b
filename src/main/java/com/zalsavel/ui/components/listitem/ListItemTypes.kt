/*
 * Row kinds; INTERACTIVE makes an OttoListItemComponent clickable and focusable.
 */
package com.zalsavel.ui.components.listitem

enum class ListItemTypes {
    INTERACTIVE
}
