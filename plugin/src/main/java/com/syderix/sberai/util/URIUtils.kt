package com.syderix.sberai.util

import com.syderix.sberai.util.extention.dropPrefix
import com.syderix.sberai.util.extention.dropSuffix
import java.net.URI

object URIUtils {
    fun String.toAbsoluteURI(): URI? =
        try {
            // URI.create throws IllegalArgumentException on bad syntax, which becomes null here; a
            // relative URI such as "a/b" parses but is also turned into null.
            URI.create(this).takeIf { it.isAbsolute }
        } catch (ignored: Exception) {
            null
        }

    /**
     * Each line is trimmed first; lines that are not absolute URIs are dropped and the rest keep
     * their order.
     */
    fun String.extractUris(): List<URI> =
        lines()
            .mapNotNull { it.trim().toAbsoluteURI() }

    /**
     * Transforms an absolute URI to a file name. Uses simple rules suitable to this case with no guarantees of everything being fine.
     * Leading slashes and "www." are dropped; runs of whitespace and "/.:*?<>=|'\ characters are replaced with a single '_'.
     */
    fun URI.toFileName(maxLength: Int = 30): String {
        val schemeSpecificPart: String = getSchemeSpecificPart() ?: ""
        // Drop leading slashes.
        val emphasizedPart = schemeSpecificPart.dropWhile { it == '/'}
        return emphasizedPart
            .dropPrefix("www.")
            .replace(Regex("""[\s"/.:*?<>=|'\\]+"""), "_")
            .dropPrefix("_")
            .dropSuffix("_")
            .trimCenter(maxLength)
            .replace(Regex("""_(_)+"""), "_") // Remove all underscore duplicates
    }

    fun String.trimCenter(maxLength: Int): String {
        val symbolsToRemove = (length - maxLength).coerceAtLeast(0)
        if (symbolsToRemove > 0) {
            var charsLimit = length - symbolsToRemove
            if (charsLimit > 1) {
                charsLimit -= 1 // Reserve room for the separating underscore
            }
            // Example: "abcdefghij" with maxLength 5 gives 5 to remove and a limit of 5, lowered
            // to 4 for the '_', so 2 + 2 kept: "ab_ij".
            val charsLeft = charsLimit / 2
            val charsRight = charsLimit - charsLeft
            val left = substring(0, charsLeft)
            val right = substring(length - charsRight)
            // The '_' is skipped when one side is empty (maxLength 1 keeps only the last char) or
            // already touches an underscore, so the result is one char shorter.
            val needUnderscore = charsLeft > 0 && charsRight > 0
                    // Avoid underscore duplication
                    && !left.endsWith("_") && !right.startsWith("_")
            return left + (if (needUnderscore) "_" else "") + right
        } else {
            return this
        }
    }

}
