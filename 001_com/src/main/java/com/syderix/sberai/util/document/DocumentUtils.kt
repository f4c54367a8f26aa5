package com.syderix.sberai.util.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

object DocumentUtils {

    /**
     * Returns the number of leading spaces of the line at [line].
     */
    fun getLineIndentation(document: Document, line: Int): Int {
        val start = document.getLineStartOffset(line)
        val end = document.getLineEndOffset(line)
        val text = document.getText(TextRange(start, end))
        // Counts only ' ' characters: a tab-indented line gives 0, and a line of nothing but
        // spaces gives its full length.
        return text.takeWhile { it == ' ' }.length
    }
}
