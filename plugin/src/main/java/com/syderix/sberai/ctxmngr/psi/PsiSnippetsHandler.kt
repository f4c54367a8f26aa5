/*
 * Declares the extension point through which language-specific handlers supply referenced
 * snippets, dependency files and declaration text for a PSI file. Every method has an empty or
 * null default, so an implementation only overrides what it supports.
 */
package com.syderix.sberai.ctxmngr.psi

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

internal interface PsiSnippetsHandler {
    companion object {
        val EP = ExtensionPointName.create<PsiSnippetsHandler>("com.syderix.sberai.psiSnippetsHandler")
    }

    fun findReferencedSnippets(
        psiFile: PsiFile,
        offset: Int,
        project: Project,
        limit: Int,
        useGitignore: Boolean
    ): List<Pair<VirtualFile, String>> {
        return emptyList()
    }

    fun getDependencies(psiFile: PsiFile, project: Project): List<PsiFile> = emptyList()

    fun extractDeclarations(psiFile: PsiFile): String? = null
}
