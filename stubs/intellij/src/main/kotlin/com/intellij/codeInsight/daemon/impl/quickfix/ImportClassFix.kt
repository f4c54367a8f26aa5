// Stand-in for the IntelliJ Platform: without a Java resolver there is never a class to import.
package com.intellij.codeInsight.daemon.impl.quickfix

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaCodeReferenceElement

class ImportClassFix(val reference: PsiJavaCodeReferenceElement) : IntentionAction {
    override fun getText(): String = "Import class"
    override fun getFamilyName(): String = "Import class"
    fun getClassesToImport(acceptWrongNumberOfTypeParams: Boolean): List<PsiClass> = emptyList()
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = false
    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {}
}
