// Stand-in for the IntelliJ Platform: an action that runs a code insight handler on the editor of the data context.
package com.intellij.codeInsight.actions

import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.psi.PsiDocumentManager

abstract class BaseCodeInsightAction @JvmOverloads constructor(private val lookForInjectedEditor: Boolean = true) : AnAction() {
    protected abstract fun getHandler(): CodeInsightActionHandler
    protected open fun isValidForLookup(): Boolean = false

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return
        getHandler().invoke(project, editor, file)
    }
}
