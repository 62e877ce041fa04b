/*
 * Gives the bottom sheet's resources the same string ids that the header view reads.
 */
package com.zalsavel.android.qrc.ui.activation

interface ActivationBottomSheetResources : ActivationBottomSheetHeaderView.ViewResources
