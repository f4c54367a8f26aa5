// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.util

open class TextRange(val startOffset: Int, val endOffset: Int) {
    init { require(startOffset <= endOffset && startOffset >= 0) { "Invalid range [$startOffset,$endOffset)" } }

    val length: Int get() = endOffset - startOffset
    val isEmpty: Boolean get() = startOffset >= endOffset
    fun contains(offset: Int): Boolean = offset in startOffset until endOffset
    fun contains(range: TextRange): Boolean = containsRange(range.startOffset, range.endOffset)
    fun containsRange(start: Int, end: Int): Boolean = startOffset <= start && end <= endOffset
    fun containsOffset(offset: Int): Boolean = offset in startOffset..endOffset
    fun intersects(other: TextRange): Boolean = maxOf(startOffset, other.startOffset) <= minOf(endOffset, other.endOffset)
    fun substring(text: String): String = text.substring(startOffset, endOffset)
    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
    fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)
    fun grown(delta: Int): TextRange = TextRange(startOffset, endOffset + delta)
    fun union(other: TextRange): TextRange = TextRange(minOf(startOffset, other.startOffset), maxOf(endOffset, other.endOffset))
    fun intersection(other: TextRange): TextRange? =
        if (intersects(other)) TextRange(maxOf(startOffset, other.startOffset), minOf(endOffset, other.endOffset)) else null
    fun replace(original: String, replacement: String): String = original.substring(0, startOffset) + replacement + original.substring(endOffset)

    override fun equals(other: Any?) = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
    override fun hashCode() = startOffset * 31 + endOffset
    override fun toString() = "($startOffset,$endOffset)"

    companion object {
        @JvmField val EMPTY_RANGE = TextRange(0, 0)
        @JvmStatic fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)
        @JvmStatic fun from(offset: Int, length: Int) = TextRange(offset, offset + length)
        @JvmStatic fun allOf(s: String) = TextRange(0, s.length)
        @JvmStatic fun containsRange(outer: TextRange, inner: TextRange) = outer.contains(inner)
    }
}
