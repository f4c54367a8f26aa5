/*
 * Gives the smallest leading-whitespace width over non-blank lines, returning 0 for blank text and
 * stopping early once 0 is found.
 */
@file:JvmName("StringUtilsKt")

package com.syderix.sberai.util.string

fun String.indentWidth(): Int {
    if (isBlank()) return 0
    var indent = Integer.MAX_VALUE
    lineSequence().forEach { line ->
        if (line.isBlank()) return@forEach
        indent = minOf(indent, line.lineIndentWidth())
        if (indent == 0) return 0
    }
    return indent
}

/**
 * @return count of leading whitespace for line
 */
private fun String.lineIndentWidth(): Int {
    // A whitespace-only line counts as fully indented.
    val idx = indexOfFirst { !it.isWhitespace() }
    return if (idx == -1) length else idx
}
