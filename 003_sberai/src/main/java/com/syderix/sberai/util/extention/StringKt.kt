/*
 * These text helpers handle overlap. findCommonSuffix finds the longest tail of this string that
 * occurs anywhere in another string, removeCommonSuffix cuts that tail off, and dropPrefix strips
 * a leading prefix, optionally ignoring case.
 */
package com.syderix.sberai.util.extention

import java.util.Locale
import kotlin.ranges.IntRange

/**
 * returns indices of a suffix of this that also occurs in b, or an empty range if none is found.
 */
fun String.findCommonSuffix(b: String): IntRange {
    var startPos = 0
    var maxMatch = 0
    // The scan runs from the last character backwards, and it returns EMPTY only if the last
    // character occurs nowhere in b. For example, "abc" against "xbcy" finds "c" at index 2, then
    // "bc" at index 1, and returns 1..2.
    for (i in this.indices.reversed()) {
        for (j in b.indices) {
            var matchLength = 0
            while (this[i + matchLength] == b[j + matchLength]) {
                matchLength++;
                if (i + matchLength >= this.length || j + matchLength >= b.length) {
                    break
                }
            }
            if (matchLength > maxMatch && i + matchLength == this.length) {
                maxMatch = matchLength;
                startPos = i;
            }
        }
        if (startPos + maxMatch < this.length) {
            return IntRange.EMPTY
        }
    }
    val start = startPos
    val end = startPos + (maxMatch - 1).coerceAtLeast(0)
    return start..end
}

fun String.removeCommonSuffix(b: String) : String {
    val commonSuffixRange = findCommonSuffix(b)
    // A one-character match (n..n) or an empty range leaves the string unchanged, while "abc"
    // against "xbcy" becomes "a".
    return if (commonSuffixRange.start < commonSuffixRange.endInclusive) {
        substring(0, commonSuffixRange.start)
    } else this
}

fun String.dropPrefix(prefix: String, ignoreCase: Boolean = false): String {
    if (ignoreCase) {
        if (lowercase(Locale.ROOT).startsWith(prefix.lowercase(Locale.ROOT))) {
            return drop(prefix.length)
        }
    }
    if (!startsWith(prefix)) {
        return this
    }
    return drop(prefix.length)
}
