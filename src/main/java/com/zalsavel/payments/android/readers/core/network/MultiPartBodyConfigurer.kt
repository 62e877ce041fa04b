/*
 * Adds one file part to a multipart body builder by passing it a FilePartConfigurer made from the
 * same name, file, file name and content type.
 */
package com.zalsavel.payments.android.readers.core.network

import com.zalsavel.android.net.MultiPartBody

import java.io.File

internal class MultiPartBodyConfigurer(
    private val name: String,
    private val file: File,
    private val fileName: String,
    private val contentType: String
) : (MultiPartBody.Builder) -> Unit {

    override fun invoke(builder: MultiPartBody.Builder) {
        builder.file(FilePartConfigurer(name, file, fileName, contentType))
    }
}
