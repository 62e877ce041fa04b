/*
 * Assembles a multipart/form-data payload in memory. Each field or file call writes its part into
 * one byte buffer at once, so parts keep the order of the calls. Build appends the closing
 * delimiter and wraps the buffer as a stream. The block overloads build a FieldPart or FilePart
 * first and then delegate to the plain overloads.
 */
package com.zalsavel.android.net

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.util.UUID

private const val LINE_FEED = "\r\n"

internal fun fieldPart(block: FieldPart.Builder.() -> Unit): FieldPart {
  return FieldPart.Builder().apply(block).build()
}

internal fun filePart(block: FilePart.Builder.() -> Unit): FilePart {
  return FilePart.Builder().apply(block).build()
}

class MultiPart private constructor(
  val inputStream: InputStream,
  boundary: String
) {

  /**
   * The boundary is quoted here and must match the delimiters the builder wrote into the stream.
   */
  val mediaType = "multipart/form-data; boundary=\"$boundary\""

  @RequestDsl
  class Builder {

    /**
     * UUID text is 36 characters with four hyphens, so the boundary is 3 + 32 + 3 = 38 characters,
     * new for each builder.
     */
    private val boundary: String = "===" + UUID.randomUUID().toString().replace("-", "") + "==="
    private val outputStream = ByteArrayOutputStream()
    private val writer = PrintWriter(OutputStreamWriter(outputStream, Charsets.UTF_8))

    fun build(): MultiPart {
      // An empty builder yields an empty stream with no closing delimiter.
      if (outputStream.size() > 0) {
        writer.append("--$boundary--").flush()
      }

      return MultiPart(
        inputStream = outputStream.toByteArray().inputStream(),
        boundary = boundary
      )
    }

    fun field(
      name: String,
      value: String,
      contentType: ContentType = ContentType.TEXT_PLAIN_UTF_8
    ) = apply {
      writer.append("--$boundary").append(LINE_FEED)
        .append("Content-Disposition: form-data; name=\"$name\"").append(LINE_FEED)
        .append("Content-Type: ${contentType.displayName}").append(LINE_FEED)
        .append(LINE_FEED) // Blank line to indicate end of headers.
        .append(value).append(LINE_FEED) // Value for plain field.
        .flush()
    }

    fun file(
      name: String,
      file: File,
      fileName: String? = null,
      contentType: ContentType = ContentType.APPLICATION_OCTET_STREAM
    ) = apply {
      writer.append("--$boundary").append(LINE_FEED)
        .append("Content-Disposition: form-data; name=\"$name\"; filename=\"${fileName ?: file.name}\"")
        .append(LINE_FEED) // File name falls back to file.getName().
        .append("Content-Type: ${contentType.displayName}").append(LINE_FEED)
        .append("Content-Transfer-Encoding: binary").append(LINE_FEED)
        .append(LINE_FEED) // Blank line to indicate end of headers.
        .flush()

      // The writer was flushed just above, so the part headers are already in the buffer before
      // these raw bytes land; the whole file is read into memory first.
      with(outputStream) {
        write(file.readBytes()) // File content.
      }

      // CRLF ends the part before the next delimiter or the closing one.
      writer.append(LINE_FEED).flush() // End of file content to be uploaded.
    }

    fun field(block: FieldPart.Builder.() -> Unit) = apply {
      val fieldPart = fieldPart(block)
      field(
        name = fieldPart.name,
        value = fieldPart.value,
        contentType = fieldPart.contentType
      )
    }

    fun file(block: FilePart.Builder.() -> Unit) = apply {
      val filePart = filePart(block)
      file(
        name = filePart.name,
        file = filePart.file,
        fileName = filePart.fileName,
        contentType = filePart.contentType
      )
    }
  }
}
