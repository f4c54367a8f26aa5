/*
 * Collects snippets from files that the code at a caret offset references, inside a read action,
 * and returns them as FileItems keyed by project-relative path. Registered PsiSnippetsHandler
 * extensions find the referenced files. Settings then decide the source: with the codebase index
 * on, every result is kept; with only opened-tab context, results are limited to files open in
 * editors; with both off, the list is empty.
 */
package com.syderix.sberai.ctxmngr.psi

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.syderix.sberai.client.completion.model.FileItem
import com.syderix.sberai.service.settings.ContextManagerSettingsService
import com.syderix.sberai.util.openapi.PsiUtil

internal object PSISnippets {
    fun getSnippets(project: Project, document: Document, offset: Int): List<FileItem> = runReadAction {
        val settings = ContextManagerSettingsService.getInstance().settings
        val psiFile = PsiUtil.getPsiFile(project, document) ?: return@runReadAction emptyList()

        val openedTabs = if (settings.useOpenedTabContext) {
            PsiUtil.getOpenFiles(project).map {
                // Stripping the project base path makes these match the FileItem filenames built
                // in getDependencies; with no base path, the absolute path is left unchanged.
                it.virtualFile.path.removePrefix(project.basePath ?: "")
            }.toSet()
        } else emptySet()

        val dependencies = if (settings.useCodebaseIndex || settings.useOpenedTabContext) {
            getDependencies(psiFile, project, offset, settings.useGitignore)
        } else {
            emptyList()
        }

        return@runReadAction if (settings.useCodebaseIndex) {
            dependencies
        } else {
            dependencies.filter { openedTabs.contains(it.filename) }
        }
    }

    private fun getDependencies(psiFile: PsiFile, project: Project, offset: Int, useGitIgnore: Boolean): List<FileItem> {
        val referencedSnippets = buildList {
            // In dumb mode no handler is queried, so the result is empty while indexing runs.
            if (!DumbService.isDumb(project)) {
                PsiSnippetsHandler.EP.forEachExtensionSafe {
                    // Each handler may return up to 10 snippets, so the total grows with the
                    // number of registered handlers.
                    addAll(it.findReferencedSnippets(psiFile, offset, project, 10, useGitIgnore))
                }
            }
        }

        // Drops snippets of the file being edited, comparing absolute VirtualFile paths.
        return referencedSnippets.filter { it.first.path != psiFile.virtualFile.path }
            .map { res ->
                FileItem(
                    res.first.path.removePrefix(project.basePath ?: ""),
                    res.second,
                )
            }
    }
}
