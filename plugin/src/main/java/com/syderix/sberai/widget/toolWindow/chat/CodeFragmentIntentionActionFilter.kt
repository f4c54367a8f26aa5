/*
 * Drops every intention action in chat code-fragment files. Other files, and calls without a PSI
 * or virtual file, keep all their intentions.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.codeInsight.daemon.impl.IntentionActionFilter
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.psi.PsiFile

class CodeFragmentIntentionActionFilter : IntentionActionFilter {
    override fun accept(intentionAction: IntentionAction, file: PsiFile?): Boolean {
        val vFile = file?.virtualFile ?: return true

        if (isTellaVanFile(vFile)) return false

        return true
    }
}
