/*
 * Describes a request payload as a byte stream plus its content type; builders produce one, and
 * from wraps an existing stream without a builder.
 */
package com.zalsavel.android.net

import java.io.InputStream

interface RequestBody {

  val inputStream: InputStream

  val contentType: ContentType

  interface Builder {
    fun build(): RequestBody
  }

  companion object {

    fun from(inputStream: InputStream, contentType: ContentType): RequestBody {
      return object : RequestBody {

        override val inputStream: InputStream = inputStream

        override val contentType: ContentType = contentType

      }
    }
  }
}
