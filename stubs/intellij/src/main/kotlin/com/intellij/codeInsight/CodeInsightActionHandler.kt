// Stand-in for the IntelliJ Platform.
package com.intellij.codeInsight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

fun interface CodeInsightActionHandler {
    fun invoke(project: Project, editor: Editor, psiFile: PsiFile)
    fun startInWriteAction(): Boolean = true
}
