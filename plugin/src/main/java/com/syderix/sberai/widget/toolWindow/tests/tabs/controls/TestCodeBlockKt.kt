/*
 * Counts the lines a PSI element spans, preferring its file's document and otherwise counting line
 * breaks in its text.
 */
@file:JvmName("TestCodeBlockKt")

package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement

internal val PsiElement.lineCount: Int
    get(): Int {
        // Falls back to the text when the range is missing, empty or past the document end; "a\nb"
        // has one break plus one, so 2, and empty text gives 1.
        return (textRange ?: TextRange.EMPTY_RANGE).run {
            getLineCountByDocument(startOffset, endOffset)
        } ?: (StringUtil.getLineBreakCount(checkNotNull(text) { "Cannot count number of lines" }) + 1)
    }

private fun PsiElement.getLineCountByDocument(startOffset: Int, endOffset: Int): Int? {
    val file = containingFile ?: return null
    val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return null
    if (endOffset > document.textLength || startOffset >= endOffset) return null
    val startLine = document.getLineNumber(startOffset)
    val endLine = document.getLineNumber(endOffset)
    return endLine - startLine + 1
}
