/*
 * Fills a multipart file part builder with the field name, the file, the file name sent with it,
 * and the given content type paired with the UTF-8 charset.
 */
package com.zalsavel.payments.android.readers.core.network

import com.zalsavel.android.net.ContentType
import com.zalsavel.android.net.FilePart

import java.io.File
import java.nio.charset.Charset

internal class FilePartConfigurer(
    private val name: String,
    private val file: File,
    private val fileName: String,
    private val contentType: String
) : (FilePart.Builder) -> Unit {

    override fun invoke(builder: FilePart.Builder) {
        builder.name = name
        builder.file = file
        builder.fileName = fileName
        builder.contentType = ContentType(contentType, Charset.forName("UTF-8"))
    }
}
