/*
 * Helpers for merging a suggestion into the text around the caret: they find the last line, word
 * or token before the caret, join a suggestion with the suffix after it, and re-indent the result.
 * getInsertion and formatEndingWithSmartReplacement first check whether the suffix already appears
 * in the suggestion. If it does not, they drop the longest head of the suffix that overlaps the
 * end of the suggestion. formatIndentAndTrailingEmptyLines runs formatIndent first and then
 * formatTrailingEmptyLines.
 */
package com.syderix.sberai.util.string

import kotlin.math.abs
import kotlin.math.min

object StringUtils {
    private val OPEN_CLOSE_BRACKETS_MAP = mapOf('{' to '}', '[' to ']', '(' to ')')
    private val COMPLETION_SEPARATORS = setOf(' ', '.', ',', '(', ')', '[', ']', '{', '}')

    @JvmStatic
    fun lastLineOffset(input: String): Int {
        // With no newline, lastIndexOf gives -1, so the offset is 0. For "ab\ncd" the offset is 3.
        val index = input.lastIndexOf('\n') + 1
        return if (index == input.length) input.length else index
    }

    @JvmStatic
    fun lastLine(input: String) =
        input.substring(lastLineOffset(input))

    @JvmStatic
    fun getFirstLineWithLeadingAndTrailingSpaces(str: String): String {
        val newlineIndex = str.indexOf("\n")
        var endIndex = if (newlineIndex >= 0) newlineIndex + 1 else str.length
        // Spaces that open the second line stay with the first line, so "a\n  b" yields "a\n  ".
        while (endIndex < str.length && str[endIndex] == ' ') endIndex++
        return if (newlineIndex >= 0) str.substring(0, endIndex) else str
    }

    @JvmStatic
    fun getFirstWordWithLeadingSeparators(str: String): String {
        if (str.isEmpty()) return str
        var i = 0
        // Leading separators are kept, then the word runs up to the next separator, so " .foo(x"
        // gives " .foo".
        while (i < str.length && str[i] in COMPLETION_SEPARATORS) i++
        while (i < str.length && str[i] !in COMPLETION_SEPARATORS) i++
        return str.substring(0, i)
    }

    @JvmStatic
    fun lastWord(input: String): String {
        if (input.isEmpty()) return input
        // A trailing whitespace means a new word has just begun, so the result is empty.
        if (input.last().isWhitespace()) return ""
        val parts = input.trimEnd().split("\\s".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return if (parts.isNotEmpty()) parts.last() else input
    }

    @JvmStatic
    fun lastToken(input: String): String {
        if (input.isEmpty()) return input
        if (input.last().isWhitespace()) return ""
        val lastToken = StringBuilder()
        for (i in input.length - 1 downTo 0) {
            val c = input[i]
            // The backward scan stops at the first character that is not a letter, digit or
            // underscore, so "a.b_1" gives "b_1".
            if (!c.isLetterOrDigit() && c != '_') {
                break
            }
            lastToken.append(c)
        }
        return lastToken.reverse().toString()
    }

    @JvmStatic
    fun mergeStrings(input1: String?, input2: String?): String? {
        if (input1.isNullOrEmpty()) return input2
        // Only the second part is trimmed. An empty or null side returns the other side unchanged.
        return if (input2.isNullOrEmpty()) input1 else input1 + input2.trim()
    }

    /**
     * Можно ли пропустить суффикс - содержится ли он внутри строки
     */
    @JvmStatic
    fun couldSkipSuffix(line: String, suffix: String): Boolean {
        if (suffix.isEmpty()) return true
        // Only spaces and newlines are removed before the contains check, so tabs still count.
        val formattedLine = line.replace(" ", "").replace("\n", "")
        val formattedSuffix = suffix.replace(" ", "").replace("\n", "")
        return formattedLine.contains(formattedSuffix)
    }

    @JvmStatic
    fun formatEndingWithSmartReplacement(line: String, ending: String) =
        if (couldSkipSuffix(line, ending)) line else concatenateWithIntersection(line, ending)

    fun getInsertion(prefix: String, suggestion: String, suffix: String): String {
        if (couldSkipSuffix(suggestion, suffix)) return suggestion

        val intersectionLength: Int = getIntersectionLength(suggestion, suffix)
        if (intersectionLength > 0) {
            // The result is whichever of the full join and the overlap-dropped join leaves the
            // parenthesis balance, counted from the prefix, closer to zero, and a tie goes to the
            // overlap-dropped join. For example, with prefix "", suggestion "a(" and suffix "(b)",
            // the full join "a((b)" has balance 1 and the overlapped join "a(b)" has balance 0.
            val brBase: Long = getRoundBracketBalance(prefix)

            val rawResult: String = suggestion + suffix
            val intersected = suggestion + suffix.substring(intersectionLength)
            val brBalanceRaw: Long = brBase + getRoundBracketBalance(rawResult)
            val brBalanceIntersected: Long = brBase + getRoundBracketBalance(intersected)
            return if (abs(brBalanceIntersected) <= abs(brBalanceRaw)) intersected else rawResult
        }
        return suggestion + suffix
    }

    @JvmStatic
    fun prefix(input: String): String? {
        val result = input.split("\\s".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val last = result.lastOrNull()
        // The endsWith check fails when the input ends in whitespace: "foo bar" gives "bar", while
        // "foo " and "" give null.
        return if (result.isNotEmpty() && input.endsWith(result[result.size - 1])) {
            last
        } else {
            null
        }
    }

    @JvmStatic
    fun appendClosingBracketIfNeeded(lineToAddBracket: String, endOfOriginalLine: String): String {

        // When the rest of the original line is blank, an opening bracket at the trimmed end gets
        // its closer, so "if (" becomes "if ()".
        if (endOfOriginalLine.isBlank() && lineToAddBracket.isNotBlank()) {
            val strippedPrediction = lineToAddBracket.trimEnd()
            val predictionLastChar = strippedPrediction.last()
            return if (OPEN_CLOSE_BRACKETS_MAP.containsKey(predictionLastChar)) {
                strippedPrediction + (OPEN_CLOSE_BRACKETS_MAP[predictionLastChar])
            } else {
                lineToAddBracket
            }
        }
        return lineToAddBracket
    }

    fun String.prefixIfNot(prefix: String): String {
        return if (startsWith(prefix)) this else prefix + this
    }

    @JvmStatic
    fun formatIndentAndTrailingEmptyLines(sourceCode: String, newCode: String): String {
        return formatTrailingEmptyLines(sourceCode, formatIndent(sourceCode, newCode))
    }

    @JvmStatic
    fun formatIndent(sourceCode: String, newCode: String): String {
        // The indent is the smallest leading-whitespace count over non-empty source lines, and
        // every new line, blank ones included, gets that many spaces.
        val oldIndent = sourceCode.lines().filter { line -> line.isNotEmpty() }.minOfOrNull { line ->
            line.takeWhile { it.isWhitespace() }.length
        } ?: 0
        return newCode.lines().joinToString("\n") { " ".repeat(oldIndent) + it }
    }

    fun indentLinesExceptFirst(src: String, indentation: Int): String {
        if (indentation <= 0 || src.isEmpty()) {
            return src
        }
        val padding = " ".repeat(indentation)
        return src.lines().withIndex().joinToString("\n") { (idx, v) ->
            when {
                idx > 0 && !v.isBlank() -> padding + v
                else -> v
            }
        }
    }


    @JvmStatic
    fun formatTrailingEmptyLines(sourceCode: String, newCode: String): String {
        // For "a\n\n" the lines are ["a","",""], so two newlines follow the trimmed new code.
        val trailingEmptyLines = sourceCode.lines().reversed().takeWhile { line -> line.isEmpty() }.size
        val newCodeTrimmed = newCode.trimEnd()
        return newCodeTrimmed + "\n".repeat(trailingEmptyLines)
    }

    /**
     * A null value gives 0 and an empty value gives 1. The metric version trims first, so trailing
     * newlines are not counted.
     */
    fun countLines(value: String?): Int =
        value?.count { it == '\n' }?.plus(1) ?: 0

    fun countLinesForMetric(value: String?): Int =
        value?.trim()?.count { it == '\n' }?.plus(1) ?: 0

    fun getIntersectionLength(first: String, second: String): Int {
        // The longest head of second is tried first, so "abc" and "bcd" overlap by 2.
        for (size in min(first.length, second.length) downTo 1) {
            val secondPart = second.substring(0, size)
            if (first.endsWith(secondPart)) return size
        }
        return 0
    }

    fun concatenateWithIntersection(first: String, second: String, third: String) =
        concatenateWithIntersection(
            concatenateWithIntersection(first, second),
            third
        )

    fun concatenateWithIntersection(first: String, second: String) =
        first + second.substring(getIntersectionLength(first, second))

    /**
     * For "(()" the balance is 1.
     */
    fun getBalance(str: String, incSym: Char, decSym: Char) = str.chars().mapToLong { i ->
        when (i) {
            incSym.code -> 1L
            decSym.code -> -1L
            else -> 0L
        }
    }.sum()

    fun getRoundBracketBalance(str: String) = getBalance(str, '(', ')')
}
