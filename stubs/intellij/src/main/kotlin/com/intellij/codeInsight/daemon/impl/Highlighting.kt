// Stand-in for the IntelliJ Platform: highlighting results and the filters the plug-in applies to them.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.psi.PsiFile

class HighlightInfo(val severity: HighlightSeverity, val startOffset: Int, val endOffset: Int, val description: String?)

interface HighlightInfoFilter {
    fun accept(highlightInfo: HighlightInfo, file: PsiFile?): Boolean
}

interface IntentionActionFilter {
    fun accept(intentionAction: IntentionAction, file: PsiFile?): Boolean
}
