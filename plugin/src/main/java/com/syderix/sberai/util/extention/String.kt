package com.syderix.sberai.util.extention

import org.jetbrains.annotations.Contract

/**
 * Returns the index range in this string of the longest part shared with [b]
 * that reaches the end of this string, or an empty range when the search fails.
 */
fun String.findCommonSuffix(b: String): IntRange {
    // Example: "abcde" with "dexy" shares "de", giving 3..4.
    var start = 0
    var max = 0
    for (i in this.length - 1 downTo 0) {
        for (j in 0..<b.length) {
            var x = 0
            // Each start pair is in range, so the first comparison is valid; the break after each
            // step stops indexing past either string.
            while (this[i + x] == b[j + x]) {
                x++
                if (i + x >= this.length || j + x >= b.length) {
                    break
                }
            }
            if (x > max && i + x == this.length) {
                max = x
                start = i
            }
        }
        // The best match so far must reach the end of this string, so a last character absent from
        // b gives EMPTY at once.
        if (start + max < this.length) {
            return IntRange.EMPTY
        }
    }
    // A zero-length match still yields start..start; an empty receiver skips the loop and gives
    // 0..0.
    return IntRange(start, start + (max - 1).coerceAtLeast(0))
}

fun String.removeCommonSuffix(b: String): String {
    val ix = findCommonSuffix(b)
    // Needs at least two shared characters: a one-character match or EMPTY leaves the string
    // unchanged; "abcde" with "dexy" gives "abc".
    return if (ix.first < ix.last) {
        substring(0, ix.first)
    } else {
        this
    }
}


@Suppress("NOTHING_TO_INLINE")
/**
 * return String with dropped [prefix]
 * if there is no [prefix] at the beginning, it returns the string unchanged
 *
 * @param prefix the substring to drop, if it is present at the beginning of this string
 * @return String without the leading [prefix]
 */
@Contract(pure = true)
inline fun String.dropPrefix(prefix: String, ignoreCase: Boolean = false): String =
    if (startsWith(prefix, ignoreCase)) drop(prefix.length) else this


@Suppress("NOTHING_TO_INLINE")
/**
 * return String with dropped [suffix]
 * if there is no [suffix] at the end, it returns the string unchanged
 *
 * @param suffix the substring to drop, if it is present at the end of this string
 * @return String without the trailing [suffix]
 */
@Contract(pure = true)
inline fun String.dropSuffix(suffix: String, ignoreCase: Boolean = false): String =
    if (endsWith(suffix, ignoreCase)) dropLast(suffix.length) else this
