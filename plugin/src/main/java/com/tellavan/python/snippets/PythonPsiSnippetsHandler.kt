/*
 * Connects Python support to the PsiSnippetsHandler contract. Each entry point first checks that
 * the Python language is registered and that the file is a PyFile, then delegates to
 * PythonPsiHelper. Snippets are the imported files other than the file itself, passed through the
 * project file filter, which can honour gitignore, and paired with their declaration text.
 */
package com.tellavan.python.snippets

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.syderix.sberai.ctxmngr.psi.PsiSnippetsHandler
import com.syderix.sberai.util.openapi.PsiUtil

class PythonPsiSnippetsHandler : PsiSnippetsHandler {
    companion object {
        private const val MAX_LINES_COUNT = 150
    }

    /**
     * The getter runs on every access, so the check follows whether a language with ID "Python" is
     * currently registered.
     */
    private val isPythonAvailable: Boolean
        get() = Language.findLanguageByID("Python") != null

    override fun findReferencedSnippets(psiFile: PsiFile, offset: Int, project: Project, limit: Int, useGitignore: Boolean):
            List<Pair<VirtualFile, String>> {
        if (!isPythonAvailable(psiFile)) return listOf()
        val filter = PsiUtil.newFileFilter(project, useGitignore)
        return PythonPsiHelper.getPythonImports(psiFile, project)
            .filter { it.virtualFile.path != psiFile.virtualFile.path }
            .filter { filter(it) }
            .mapNotNull { psi -> extractDeclarations(psi)?.let { psi.virtualFile to it } }
    }

    override fun getDependencies(
        psiFile: PsiFile,
        project: Project
    ): List<PsiFile> {
        if (!isPythonAvailable(psiFile)) return listOf()
        return PythonPsiHelper.getPythonImports(psiFile, project);
    }

    /**
     * A 149-line file is returned whole. A file of 150 lines or more goes to the helper, whose own
     * check with the same threshold then always builds the skeleton.
     */
    override fun extractDeclarations(psiFile: PsiFile): String? {
        return if (isPythonAvailable(psiFile)) {
            val psiLines = psiFile.text.lines().size
            if (psiLines < MAX_LINES_COUNT) {
                psiFile.text.trim()
            } else {
                PythonPsiHelper.extractPythonDeclarations(psiFile, MAX_LINES_COUNT);
            }
        } else null
    }

    /**
     * The no-argument isPythonAvailable here is the property, not a recursive call.
     */
    private fun isPythonAvailable(psiFile: PsiFile): Boolean {
        return isPythonAvailable && PythonPsiHelper.isPythonFile(psiFile)
    }
}
