/*
 * A plain data holder for User.Info, so two infos with the same fields are equal, and LoggedIn
 * states built from them compare equal.
 */
package com.zalsavel.payments.android.sdk

import com.zalsavel.android.auth.model.CountryId
import java.util.UUID

data class UserInfoImpl(
    override val userUUID: String,
    override val publicName: String,
    override val profileImageUrl: ProfileImageUrlImpl?,
    override val organizationUUID: UUID?,
    override val timeZoneId: String,
    override val countryId: CountryId?,
    override val currency: String
) : User.Info
