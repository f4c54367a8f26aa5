/*
 * Hides typo highlights and every highlight at or above GENERIC_SERVER_ERROR_OR_WARNING severity
 * in chat code-fragment files. Files of any other kind pass untouched.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoFilter
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.psi.PsiFile

class CodeFragmentHighlightInfoFilter : HighlightInfoFilter {
    override fun accept(highlightInfo: HighlightInfo, file: PsiFile?): Boolean {
        val vFile = file?.virtualFile ?: return true

        if (!isTellaVanFile(vFile)) return true

        if (highlightInfo.severity.name == "TYPO") return false

        // Only highlights below this severity survive in code-fragment files.
        if (highlightInfo.severity < HighlightSeverity.GENERIC_SERVER_ERROR_OR_WARNING) return true

        return false
    }
}
