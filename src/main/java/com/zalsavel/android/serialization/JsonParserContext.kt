/*
 * A JSON state machine driven one character at a time. parseChar routes each character by the
 * current state, and a stack of open brackets decides which closer and which separator are valid.
 * Each finished value moves the state to CommaOrEnd, or to Done at the top level. Strings collect
 * in a buffer with their escapes resolved; literals collect until a delimiter and are then checked
 * against LITERAL_REGEX. endOfInputReached must be called after the last character, both to flush
 * a trailing literal and to reject incomplete input.
 */
package com.zalsavel.android.serialization

/**
 * The state of one [JsonParser.parse] run: takes the text one character at a time and reports what it
 * finds to [callbacks]. A string value is reported with its quotes (unescaped inside), a literal as written.
 */
internal class JsonParserContext(private val callbacks: JsonParser.Callbacks, private val json: String) {

    private sealed class State {
        object Value : State()
        object ValueOrEnd : State()
        object KeyOrEnd : State()
        object Key : State()
        object Colon : State()
        object CommaOrEnd : State()
        object Done : State()
        /**
         * isKey decides whether the closing quote reports a key and waits for a colon, or reports
         * a value.
         */
        class Text(val isKey: Boolean) : State()
        /**
         * start is used only in the error message for an invalid literal.
         */
        class Literal(val start: Int) : State()
    }

    private var state: State = State.Value
    /**
     * Holds '{' or '[' for each open container, innermost last.
     */
    private val containers = ArrayDeque<Char>()
    private val buffer = StringBuilder()
    private var escaped = false
    private var unicodeDigits = -1
    private var unicodeValue = 0

    fun parseChar(parser: JsonParser, char: Char, index: Int) {
        when (val state = state) {
            is State.Text -> text(state, char, index)
            is State.Literal -> if (char.isWhitespace() || char in ",]}") {
                endLiteral(state)
                parseChar(parser, char, index)
            } else {
                buffer.append(char)
            }
            else -> if (!char.isWhitespace()) structural(state, char, index)
        }
    }

    fun endOfInputReached() {
        (state as? State.Literal)?.let(::endLiteral)
        // Input left open, such as "[1,", leaves a state other than Done and fails here.
        if (state != State.Done) throw JsonParseException("Unexpected end of input at index ${json.length}")
    }

    private fun structural(state: State, char: Char, index: Int) {
        when (state) {
            State.Value, State.ValueOrEnd -> when {
                // The container is opened before it is reported; an object starts in KeyOrEnd, so
                // {} is accepted.
                char == '{' -> begin(char, State.KeyOrEnd).also { callbacks.beginObject() }
                char == '[' -> begin(char, State.ValueOrEnd).also { callbacks.beginArray() }
                char == '"' -> this.state = State.Text(isKey = false)
                // ']' is accepted only straight after '[' (ValueOrEnd), so [] parses but [1,] does
                // not, because a comma leads to Value.
                char == ']' && state == State.ValueOrEnd -> end(char)
                // Any letter or digit starts a literal, so true, null and misspelled words alike
                // are checked only when the literal ends.
                char.isLetterOrDigit() || char == '-' -> {
                    this.state = State.Literal(index)
                    buffer.append(char)
                }
                state == State.ValueOrEnd -> throw JsonParseException(char, index, '{', '[', '"', ']')
                else -> throw JsonParseException(char, index, '{', '[', '"')
            }
            // After a comma the state is Key, which rejects '}', so a trailing comma in an object
            // fails.
            State.KeyOrEnd, State.Key -> when {
                char == '"' -> this.state = State.Text(isKey = true)
                char == '}' && state == State.KeyOrEnd -> end(char)
                state == State.KeyOrEnd -> throw JsonParseException(char, index, '"', '}')
                else -> throw JsonParseException(char, index, '"')
            }
            State.Colon -> if (char == ':') this.state = State.Value else throw JsonParseException(char, index, ':')
            State.CommaOrEnd -> {
                // The innermost container decides both the valid closer and whether a comma leads
                // to a key or to a value.
                val close = if (containers.last() == '{') '}' else ']'
                when (char) {
                    ',' -> this.state = if (close == '}') State.Key else State.Value
                    close -> end(char)
                    else -> throw JsonParseException(char, index, ',', close)
                }
            }
            else -> throw JsonParseException(char, index)
        }
    }

    private fun text(state: State.Text, char: Char, index: Int) {
        when {
            unicodeDigits >= 0 -> {
                val digit = Character.digit(char, 16)
                if (digit < 0) throw JsonParseException(char, index)
                unicodeValue = unicodeValue * 16 + digit
                if (++unicodeDigits == 4) {
                    buffer.append(unicodeValue.toChar())
                    unicodeDigits = -1
                }
            }
            escaped -> {
                escaped = false
                if (char == 'u') {
                    unicodeDigits = 0
                    unicodeValue = 0
                } else {
                    // An unknown escape throws, listing the valid escape letters and 'u'.
                    buffer.append(ESCAPES[char] ?: throw JsonParseException(char, index, *ESCAPES.keys.toCharArray(), 'u'))
                }
            }
            char == '\\' -> escaped = true
            char == '"' -> {
                val value = buffer.toString()
                // The buffer is cleared before the callback so that it is empty for the next
                // token.
                buffer.clear()
                if (state.isKey) {
                    callbacks.keyParsed(value)
                    this.state = State.Colon
                } else {
                    // The quotes are put back so the receiver can tell a string from a literal;
                    // the content itself is already unescaped.
                    callbacks.primitiveParsed("\"$value\"")
                    afterValue()
                }
            }
            else -> buffer.append(char)
        }
    }

    private fun endLiteral(state: State.Literal) {
        val literal = buffer.toString()
        buffer.clear()
        if (!JsonParser.LITERAL_REGEX.matches(literal)) {
            throw JsonParseException("Invalid literal ($literal) at index ${state.start}")
        }
        callbacks.primitiveParsed(literal)
        afterValue()
    }

    private fun begin(container: Char, next: State) {
        containers.addLast(container)
        state = next
    }

    private fun end(close: Char) {
        // The container is popped before afterValue, so closing the outermost one reaches Done.
        containers.removeLast()
        if (close == '}') callbacks.endObject() else callbacks.endArray()
        afterValue()
    }

    private fun afterValue() {
        state = if (containers.isEmpty()) State.Done else State.CommaOrEnd
    }

    private companion object {
        val ESCAPES = mapOf(
            '"' to '"', '\\' to '\\', '/' to '/', 'b' to '\b', 'f' to '\u000C', 'n' to '\n', 'r' to '\r', 't' to '\t'
        )
    }
}
