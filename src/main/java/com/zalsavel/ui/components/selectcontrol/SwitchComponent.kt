/*
 * A SelectControlComponent under its own name, with no behaviour of its own.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet

class SwitchComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SelectControlComponent(context, attrs)
