/*
 * File part of a multipart body, built through its Builder. Name and file are required, fileName
 * may stay null, and the content type defaults to application/octet-stream.
 */
package com.zalsavel.android.net

import java.io.File

class FilePart private constructor(
    val name: String,
    val file: File,
    val fileName: String?,
    val contentType: ContentType
) {

    @RequestDsl
    class Builder {
        var name: String? = null
        var file: File? = null
        var fileName: String? = null
        var contentType: ContentType = ContentType.APPLICATION_OCTET_STREAM

        fun build() = FilePart(requireNotNull(name) { "name must not be null" }, requireNotNull(file) { "file must not be null" }, fileName, contentType)
    }
}
