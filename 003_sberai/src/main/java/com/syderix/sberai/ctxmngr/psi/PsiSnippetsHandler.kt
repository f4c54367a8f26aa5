/*
 * Extension point through which registered handlers supply a file's dependencies and declaration
 * text; PSISnippets merges dependencies from all handlers but takes declarations from the first
 * non-null answer.
 */
package com.syderix.sberai.ctxmngr.psi

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface PsiSnippetsHandler {
    fun getDependencies(
        psiFile: PsiFile,
        project: Project,
    ): List<PsiFile>

    fun extractDeclarations(psiFile: PsiFile): String?

    companion object {
        val EP: ExtensionPointName<PsiSnippetsHandler> =
            ExtensionPointName.create("com.syderix.sberai.psiSnippetsHandler")
    }
}
