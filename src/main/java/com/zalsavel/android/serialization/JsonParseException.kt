package com.zalsavel.android.serialization

class JsonParseException : RuntimeException {
    constructor(message: String) : super(message)
    /**
     * Builds a message naming the character and its index, listing allowed characters only when
     * some are given.
     */
    constructor(c: Char, index: Int, vararg allowedChars: Char) : this(
            "Unexpected character ($c) at index $index" +
                    if (allowedChars.isEmpty()) ""
                    else ", expected one of ${allowedChars.joinToString(", ")}.")
}
