/*
 * Appends the missing closers to a truncated JSON prefix. One pass tracks string state, the
 * open-bracket stack and the last structural character outside strings. An open string value is
 * then closed only if its key is in the allowed set, and any brackets still open are closed,
 * innermost first.
 */
package com.syderix.sberai.agent.utils

import kotlin.collections.ArrayDeque

object JsonStreamCompleter {

    fun finish(partial: String, vararg allowedFields: String): String =
        finish(partial, allowedFields.toSet())

    fun finish(partial: String, allowed: Set<String>): String {
        if (partial.isEmpty()) return partial

        val out = StringBuilder(partial)
        val stack = ArrayDeque<Char>()
        var inString = false
        var escaped = false
        var lastSig: Char? = null
        // True only when the open string began right after a colon, so keys and array elements are
        // never closed.
        var stringIsValue = false
        // Index of the latest colon outside strings, used to recover the key of the open value.
        var lastColonIdx = -1

        for (i in partial.indices) {
            val ch = partial[i]
            if (inString) {
                when {
                    // Consumes the escaped character, so an escaped quote does not end the string.
                    escaped -> escaped = false
                    ch == '\\' -> escaped = true
                    ch == '"' -> inString = false
                }
            } else {
                when (ch) {
                    '"' -> {
                        inString = true
                        stringIsValue = (lastSig == ':')
                    }
                    '{', '[' -> {
                        stack.addLast(ch)
                        lastSig = ch
                    }
                    '}' -> {
                        // A closer that does not match the top of the stack is ignored and leaves
                        // the stack unchanged.
                        if (stack.lastOrNull() == '{') stack.removeLast()
                        lastSig = ch
                    }
                    ']' -> {
                        if (stack.lastOrNull() == '[') stack.removeLast()
                        lastSig = ch
                    }
                    ':' -> { lastSig = ch; lastColonIdx = i }
                    ',' -> { lastSig = ch }
                }
            }
        }

        // Close an unterminated string value only for allowed keys; a dangling backslash is escaped first
        if (inString && stringIsValue) {
            val key = if (lastColonIdx >= 0) findKeyBeforeColon(partial, lastColonIdx) else null
            if (key != null && key in allowed) {
                var bs = 0
                var i = out.lastIndex
                while (i >= 0 && out[i] == '\\') { bs++; i-- }
                // For example, `"note":"a\` ends in one backslash, so another is added, giving
                // `"a\\"` rather than an escaped quote.
                if (bs % 2 == 1) out.append('\\')
                out.append('"')
            }
        }

        // For example, `{"a":[1,{"b":2` gets `}]}` appended.
        while (stack.isNotEmpty()) {
            when (stack.removeLast()) {
                '{' -> out.append('}')
                '[' -> out.append(']')
            }
        }

        return out.toString()
    }

    /**
     * Walks back from the colon over whitespace to a closing quote. It then finds the nearest
     * quote preceded by an even number of backslashes, and returns null if none is found.
     */
    private fun findKeyBeforeColon(s: CharSequence, colonIdx: Int): String? {
        var i = colonIdx - 1
        while (i >= 0 && s[i].isWhitespace()) i--
        if (i < 0 || s[i] != '"') return null
        val endQuote = i
        i--
        while (i >= 0) {
            if (s[i] == '"') {
                var bs = 0
                var j = i - 1
                while (j >= 0 && s[j] == '\\') { bs++; j-- }
                // The key is returned as raw text with its escapes left in, so `"a\"b"` yields
                // `a\"b`.
                if (bs % 2 == 0) return s.subSequence(i + 1, endQuote).toString()
            }
            i--
        }
        return null
    }
}
