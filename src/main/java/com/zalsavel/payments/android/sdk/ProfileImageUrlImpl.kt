package com.zalsavel.payments.android.sdk

/**
 * The user's profile image address as the user config gives it.
 */
data class ProfileImageUrlImpl(val template: String)
