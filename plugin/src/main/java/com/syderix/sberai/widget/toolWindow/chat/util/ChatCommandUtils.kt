/*
 * Quotes and splits command-line text. quoteIfNeeded wraps a value that contains spaces in double
 * quotes, and parse walks the input char by char through a four-state machine, using unquoted to
 * drop one surrounding quote pair from each argument. Backslashes stay in the output; they only
 * stop the next char from ending a word or a quote.
 */
package com.syderix.sberai.widget.toolWindow.chat.util

object ChatCommandUtils {

    /**
     * Wraps only values longer than one char that contain a space and neither start nor end with a
     * quote, so a b becomes "a b". Null and all other inputs are returned unchanged.
     */
    fun quoteIfNeeded(input: String?) =
        input?.takeIf { it.length > 1 && !it.startsWith("\"") && !it.endsWith("\"") && it.contains(" ") }
            ?.let { "\"$it\"" } ?: input

    private fun unquoted(input: String) =
        if (input.length > 1 && input.startsWith("\"") && input.endsWith("\"")) input.substring(1..<input.length - 1)
        else input

    // Splits a command line into arguments, honouring double quotes and backslash escapes
    fun parse(input: String): List<String> {
        val result = mutableListOf<String>()
        val buf = StringBuilder()
        var state = State.WHITESPACE
        // Records whether an escape began inside quotes, so that ESCAPED returns to QUOTED rather
        // than WORD.
        var wasQuoted = false

        for (ch in input) {
            when (state) {
                State.WORD -> when {
                    ch.isWhitespace() -> {
                        state = State.WHITESPACE
                        result += unquoted(buf.toString())
                        buf.setLength(0)
                    }

                    ch == '\\' -> {
                        wasQuoted = false
                        state = State.ESCAPED
                        buf.append(ch)
                    }

                    else -> buf.append(ch)
                }

                // A quote opens a quoted argument only here, at the start of an argument. Inside
                // WORD it is an ordinary char, so a"b c" splits into a"b and c".
                State.WHITESPACE -> when {
                    ch == '"' -> {
                        state = State.QUOTED
                        buf.append(ch)
                    }

                    ch == '\\' -> {
                        wasQuoted = false
                        state = State.ESCAPED
                        buf.append(ch)
                    }

                    !ch.isWhitespace() -> {
                        state = State.WORD
                        buf.append(ch)
                    }
                }

                // Whitespace is kept while quoted, so say "hello world" x parses to say, hello
                // world and x.
                State.QUOTED -> when {
                    ch == '"' -> {
                        state = State.WORD
                        buf.append(ch)
                    }

                    ch == '\\' -> {
                        state = State.ESCAPED
                        wasQuoted = true
                        buf.append(ch)
                    }

                    else -> buf.append(ch)
                }

                State.ESCAPED -> {
                    buf.append(ch)
                    state = if (wasQuoted) State.QUOTED else State.WORD
                }
            }
        }

        // Flushes the last argument. An unclosed quote keeps its leading quote because unquoted
        // needs quotes at both ends. Empty or blank input gives an empty list.
        if (buf.isNotEmpty()) {
            result += unquoted(buf.toString())
        }
        return result
    }

    private enum class State { WORD, WHITESPACE, QUOTED, ESCAPED }
}
