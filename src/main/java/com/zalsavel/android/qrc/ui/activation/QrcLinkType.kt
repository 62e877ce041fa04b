package com.zalsavel.android.qrc.ui.activation

/**
 * Links of the activation details text. The tag is the href of the details body's `<a>` element
 * that opens the link.
 */
enum class QrcLinkType(val tag: String) {
    READ_MORE("read_more"),
    GENERAL_TERMS("general_terms"),
    PAYMENT_TERMS("payment_terms"),
    PRIVACY_TERMS("privacy_terms");
}
