/*
 * Collects, for a Python file, the text of the other project files it imports, so callers get file
 * and text pairs as context. findReferencedSnippets returns an empty list unless a language with
 * ID Python is registered and the file is Python. It then keeps imports other than the file itself
 * that pass the project file filter, and maps each to its text or extracted declarations.
 */
package com.tellavan.python.snippets

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.syderix.sberai.ctxmngr.psi.PsiSnippetsHandler
import com.syderix.sberai.util.openapi.PsiUtil

class PythonPsiSnippetsHandler : PsiSnippetsHandler {
    override fun findReferencedSnippets(psiFile: PsiFile, offset: Int, project: Project, limit: Int, useGitignore: Boolean):
            List<Pair<VirtualFile, String>> {
        if (!isPythonAvailable(psiFile)) return listOf()
        val filter = PsiUtil.newFileFilter(project, useGitignore)
        return PythonPsiHelper.getPythonImports(psiFile, project)
            .filter { it.virtualFile.path != psiFile.virtualFile.path }
            .filter { filter(it) }
            .mapNotNull { psi -> extractDeclarations(psi)?.let { psi.virtualFile to it } }
    }

    private fun isPythonAvailable(): Boolean = Language.findLanguageByID("Python") != null

    private fun isPythonAvailable(psiFile: PsiFile): Boolean =
        isPythonAvailable() && PythonPsiHelper.isPythonFile(psiFile)

    private fun extractDeclarations(psiFile: PsiFile): String? {
        val linesCount = psiFile.text.lines().size
        // A 149-line file comes back whole and trimmed; at 150 lines or more the limit is passed
        // on to declaration extraction, and a null result drops that file through mapNotNull.
        return if (linesCount < MAX_LINES_COUNT) psiFile.text.trim()
        else PythonPsiHelper.extractPythonDeclarations(psiFile, MAX_LINES_COUNT)
    }

    companion object {
        private const val MAX_LINES_COUNT = 150
    }
}
