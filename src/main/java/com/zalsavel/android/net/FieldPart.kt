/*
 * Text field of a multipart body, built only by its Builder, which requires name and value and
 * defaults to UTF-8 plain text.
 */
package com.zalsavel.android.net

class FieldPart private constructor(
    val name: String,
    val value: String,
    val contentType: ContentType
) {

    @RequestDsl
    class Builder {
        var name: String? = null
        var value: String? = null
        var contentType: ContentType = ContentType.TEXT_PLAIN_UTF_8

        fun build() = FieldPart(requireNotNull(name) { "name must not be null" }, requireNotNull(value) { "value must not be null" }, contentType)
    }
}
