/*
 * Holds an HTTP result; success means a 2xx code, e.g. 204 yes, 301 no.
 */
package com.zalsavel.android.net

class Response<T : Any?>(
  val code: Int,
  val body: T?,
  val errorBody: String?,
  val headers: Headers,
  val request: Request,
  val priorResponse: Response<*>? = null
) {

  val isSuccessful: Boolean
    get() = code in 200..299
}
