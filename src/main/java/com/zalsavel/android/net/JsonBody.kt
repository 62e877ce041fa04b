/*
 * Builds a JSON request body: the builder serializes its stored entity to text and wraps the UTF-8
 * bytes in an in-memory stream tagged as JSON.
 */
package com.zalsavel.android.net

import com.zalsavel.android.serialization.JsonSerializer
import java.io.InputStream

class JsonBody private constructor(
  override val inputStream: InputStream,
  override val contentType: ContentType
) : RequestBody {

  @RequestDsl
  class Builder : RequestBody.Builder {

    var entity: Any? = null

    fun entity(entity: Any) = apply {
      this.entity = entity
    }

    override fun build(): JsonBody {
      // Fails with IllegalArgumentException if no entity was set.
      val serialized = requireNotNull(entity).let(JsonSerializer::serialize).toByteArray(Charsets.UTF_8)
      return JsonBody(
        inputStream = serialized.inputStream(),
        contentType = ContentType.APPLICATION_JSON
      )
    }
  }
}
