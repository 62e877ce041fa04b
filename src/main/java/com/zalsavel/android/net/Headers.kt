package com.zalsavel.android.net

/**
 * Header values by name. A response's status line sits under the null name, as HttpURLConnection gives it.
 */
class Headers : LinkedHashMap<String?, List<String>>() {

    @RequestDsl
    class Builder internal constructor(private val headers: Headers) {

        /**
         * Adds a value; a name given twice keeps both values.
         */
        fun header(block: HeaderBuilder.() -> Unit) {
            val header = HeaderBuilder().apply(block)
            val name = requireNotNull(header.name) { "header name must not be null" }
            headers[name] = headers[name].orEmpty() + requireNotNull(header.value) { "header value must not be null" }
        }
    }

    @RequestDsl
    class HeaderBuilder internal constructor() {
        var name: String? = null
        var value: String? = null
    }
}
