/*
 * Holds the activation carousel's pages, each a string and drawable resource id.
 */
package com.zalsavel.android.qrc.ui.activation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

class ActivationPagerContent(val items: List<ActivationPagerItem>)

class ActivationPagerItem(@StringRes val text: Int, @DrawableRes val image: Int)
