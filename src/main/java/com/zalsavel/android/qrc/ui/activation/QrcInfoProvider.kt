package com.zalsavel.android.qrc.ui.activation

interface QrcInfoProvider {
    /**
     * The web address each link of the activation screen opens.
     */
    val links: Map<QrcLinkType, String>
}
