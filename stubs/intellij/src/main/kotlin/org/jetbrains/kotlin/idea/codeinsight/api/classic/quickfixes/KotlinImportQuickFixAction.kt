// Stand-in for the IntelliJ Platform (Kotlin plug-in).
package org.jetbrains.kotlin.idea.codeinsight.api.classic.quickfixes

import com.intellij.codeInsight.hint.QuestionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.psi.KtExpression

abstract class KotlinImportQuickFixAction<T : KtExpression>(val element: T?) {
    abstract fun isAvailable(project: Project, editor: Editor?, file: PsiFile): Boolean
    abstract fun createAutoImportAction(editor: Editor, file: PsiFile): QuestionAction?
    abstract fun createImportAction(editor: Editor, file: PsiFile): QuestionAction?
}
