/*
 * One dropdown choice. Its state can change, and each instance gets a random UUID unless one is
 * given.
 */
package com.zalsavel.ui.components.selectcomponent

import androidx.annotation.DrawableRes
import java.util.UUID

class SelectOption @JvmOverloads constructor(
    val name: String,
    var state: SelectOptionState = SelectOptionState.DEFAULT,
    val description: String? = null,
    @DrawableRes val iconResId: Int? = null,
    val uuid: UUID = UUID.randomUUID()
)
