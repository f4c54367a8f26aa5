// Stand-in for the IntelliJ Platform.
package com.intellij.codeInsight.intention

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface IntentionAction {
    fun getText(): String
    fun getFamilyName(): String
    fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean
    fun invoke(project: Project, editor: Editor?, file: PsiFile?)
    fun startInWriteAction(): Boolean = true
}
