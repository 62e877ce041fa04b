package com.zalsavel.android.qrc.ui.activation

/**
 * Resources of an activation activity; the activities name theirs, none is read yet.
 */
interface ActivationActivityResources
