/*
 * Option states; SELECTED options make up the shown text and the reported selection.
 */
package com.zalsavel.ui.components.selectcomponent

enum class SelectOptionState {
    SELECTED,
    DEFAULT,
    DISABLED
}
