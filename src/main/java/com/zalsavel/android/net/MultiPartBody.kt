/*
 * Adapts MultiPart to the RequestBody interface: field and file blocks are built into parts and
 * forwarded to an inner MultiPart.Builder, and build turns its stream and boundary-bearing media
 * type into a body.
 */
package com.zalsavel.android.net

import java.io.InputStream

class MultiPartBody private constructor(
  override val inputStream: InputStream,
  override val contentType: ContentType
) : RequestBody {

  @RequestDsl
  class Builder : RequestBody.Builder {

    var multiPartBuilder = MultiPart.Builder()

    fun field(block: FieldPart.Builder.() -> Unit) = apply {
      val fieldPart = FieldPart.Builder().apply(block).build()
      multiPartBuilder.field(
        name = fieldPart.name,
        value = fieldPart.value,
        contentType = fieldPart.contentType
      )
    }

    fun file(block: FilePart.Builder.() -> Unit) = apply {
      val filePart = FilePart.Builder().apply(block).build()
      multiPartBuilder.file(
        name = filePart.name,
        file = filePart.file,
        fileName = filePart.fileName,
        contentType = filePart.contentType
      )
    }

    override fun build(): MultiPartBody {
      val multiPart = multiPartBuilder.build()
      return MultiPartBody(
        inputStream = multiPart.inputStream,
        contentType = ContentType(multiPart.mediaType, null)
      )
    }
  }
}
