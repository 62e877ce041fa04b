/*
 * Builds a plain-text request body by encoding the stored string in the chosen charset, which
 * defaults to UTF-8.
 */
package com.zalsavel.android.net

import java.io.InputStream
import java.nio.charset.Charset

class TextBody private constructor(
  override val inputStream: InputStream,
  override val contentType: ContentType
) : RequestBody {

  @RequestDsl
  class Builder : RequestBody.Builder {

    var value: String? = null

    var charset: Charset = Charsets.UTF_8

    override fun build(): TextBody {
      val text = requireNotNull(value)
      val inputStream = text.toByteArray(charset).inputStream()
      // The same charset goes into the content type, so the declared and actual encodings agree.
      val contentType = ContentType("text/plain", charset)
      return TextBody(
        inputStream = inputStream,
        contentType = contentType
      )
    }
  }
}
