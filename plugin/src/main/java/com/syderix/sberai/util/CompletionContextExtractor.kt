/*
 * Trims the text around a cursor offset to a bounded number of whitespace-separated words on each
 * side. getCompletionContext scans backward from the offset counting word starts,
 * getCompletionPostContext reuses it on reversed text for the part after the offset, and cropWords
 * trims from the front instead.
 */
package com.syderix.sberai.util

import com.intellij.openapi.editor.Editor
import org.apache.commons.lang3.StringUtils

object CompletionContextExtractor {
    fun getCompletionContextAndPostContext(editor: Editor, offset: Int, maxCount: Int): Pair<String, String> {
        val completionContext = getCompletionContext(editor.document.text, offset, maxCount) ?: ""
        val completionPostContext = getCompletionPostContext(editor.document.text, offset, maxCount) ?: ""
        return Pair(completionContext, completionPostContext)
    }

    fun getCompletionContext(text: String, offset: Int, maxCount: Int): String? {
        val sub = text.take(offset)
        var count = 0
        var context = sub

        // Example: sub "a b c" with maxCount 2 counts at idx 4 and idx 2 and keeps "b c". If fewer
        // words are found, the whole prefix is kept.
        for (idx in sub.length - 1 downTo 1) {
            if (isDelimiter(sub[idx - 1]) && !isDelimiter(sub[idx])) count += 1
            if (count >= maxCount) {
                context = sub.substring(idx)
                break
            }
        }
        // Blank results become null, which getCompletionContextAndPostContext replaces with "".
        return if (!StringUtils.isBlank(context)) context else null
    }

    fun getCompletionPostContext(text: String, offset: Int, maxCount: Int): String? {
        val reverse = StringUtils.reverse(text)
        // An original offset of 3 in a 10-character text becomes a 7-character prefix of the
        // reversed text, covering the last 7 original characters.
        return getCompletionContext(reverse, text.length - offset, maxCount)?.let { StringUtils.reverse(it) }
    }

    fun cropWords(text:String, maxTokens: Int): String {
        var count = 0
        for (i in 1 until text.length) {
            if (isDelimiter(text[i - 1]) && !isDelimiter(text[i])) count += 1
            // For "a b c" with maxTokens 2, this returns "a b " at i = 4, including the trailing
            // delimiter.
            if (count >= maxTokens) return text.take(i)
        }
        return text
    }

    private fun isDelimiter(character: Char): Boolean {
        // Only space, tab, LF and CR separate words; punctuation does not.
        val delimiters = setOf(' ', '\t', '\n', '\r')
        return delimiters.contains(character)
    }
}
