/*
 * Builds a size-limited list of declaration snippets from files related to the one being edited,
 * to be given to an LLM as context. getSnippetsForLLM reads the context-manager settings and picks
 * candidate files, either from the registered PsiSnippetsHandler extensions or from the open
 * editor tabs. It asks the first handler that answers to reduce each file to its declarations. The
 * resulting FileItems then pass in order through ranking, removal of identical contents and a byte
 * budget, so earlier steps decide which snippets survive the cut.
 */
package com.syderix.sberai.ctxmngr.psi

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.syderix.sberai.service.context.model.FileItem
import com.syderix.sberai.service.settings.ContextManagerSettingsService

object PSISnippets {
    private val logger: Logger = Logger.getInstance(PSISnippets::class.java)

    private const val MAX_SIZE = 4800 // Ограничение в 4.8KB

    fun getSnippetsForLLM(
        project: Project,
        document: Document,
        offset: Int,
    ): List<FileItem> {
        val settings = ContextManagerSettingsService.getInstance().getSettings()
        val useCodebaseIndex = settings.useCodebaseIndex
        val useGitIgnore = settings.useGitignore
        val useOpenedTabContext = settings.useOpenedTabContext

        // Returns empty when the document has no backing PSI file; offset must lie within
        // 0..document length, since it is used to cut the document text.
        val psiFile = getPsiFile(project, document) ?: return emptyList()
        val leftContext = getContextAroundCursor(document, offset).first
        val openedFiles = if (useOpenedTabContext) getOpenFiles(project) else emptyList()
        // With the codebase index off, the candidates are the open tabs, so when the opened-tab
        // setting is also off the result is empty.
        val dependencies =
            if (useCodebaseIndex) {
                getDependencies(psiFile, project, useGitIgnore).filter { it.virtualFile.path != psiFile.virtualFile.path }
            } else {
                openedFiles
            }

        val snippets =
            dependencies.mapNotNull { file ->
                val filename = file.virtualFile.path.removePrefix(project.basePath ?: "")
                val content = extractDeclarations(file)
                // Files for which no handler returns declarations, or only whitespace, are dropped
                // here.
                if (content.isNotBlank()) FileItem(filename, content) else null
            }

        // Ranking comes before deduplication, so of two files with identical content the
        // higher-ranked one is kept, and the size limit then cuts from the lowest-ranked end.
        return snippets
            .let { filterSnippets(it, leftContext, openedFiles) }
            .let { removeDuplicates(it) }
            .let { limitSnippets(it) }
    }

    private fun getPsiFile(
        project: Project,
        document: Document,
    ): PsiFile? {
        val virtualFile = FileDocumentManager.getInstance().getFile(document) ?: return null
        return PsiManager.getInstance(project).findFile(virtualFile)
    }

    private fun getContextAroundCursor(
        document: Document,
        offset: Int,
        contextSize: Int = 200,
    ): Pair<String, String> {
        // Returns up to contextSize characters on each side of the offset; getSnippetsForLLM uses
        // only the left part, as text in which file names are searched.
        val text = document.text
        return text.substring(0, offset).takeLast(contextSize) to
            text.substring(offset).take(contextSize)
    }

    private fun getOpenFiles(project: Project): List<PsiFile> =
        FileEditorManager.getInstance(project).openFiles.mapNotNull {
            PsiManager.getInstance(project).findFile(it)
        }

    private fun getDependencies(
        psiFile: PsiFile,
        project: Project,
        useGitIgnore: Boolean,
    ): List<PsiFile> {
        val projectFileIndex = ProjectFileIndex.getInstance(project)
        // In dumb mode, while indexes are rebuilt, no dependencies are reported and the request
        // yields no snippets.
        if (DumbService.isDumb(project)) return emptyList()
        return buildList {
            // Results of every registered handler are concatenated, so the same file may appear
            // more than once; copies with identical extracted content are removed later by
            // removeDuplicates.
            PsiSnippetsHandler.EP.forEachExtensionSafe { addAll(it.getDependencies(psiFile, project)) }
        }.filter { file ->
            val virtualFile = file.virtualFile
            val isInContent = projectFileIndex.isInContent(virtualFile)
            val isNotIgnored = if (useGitIgnore) !isFileIgnored(project, virtualFile) else true

            if (!isInContent) {
                logger.debug("getDependencies: Файл ${virtualFile.path} не входит в content проекта")
            }
            if (useGitIgnore && !isNotIgnored) {
                logger.debug("getDependencies: Файл ${virtualFile.path} игнорируется по .gitignore")
            }

            // A file is kept only if it belongs to project content and, with the gitignore setting
            // on, its VCS status is not IGNORED.
            isInContent && isNotIgnored
        }
    }

    private fun isFileIgnored(
        project: Project,
        virtualFile: VirtualFile,
    ): Boolean {
        val fileStatusManager = FileStatusManager.getInstance(project)
        val fileStatus = fileStatusManager.getStatus(virtualFile)
        return fileStatus == FileStatus.IGNORED
    }

    private fun extractDeclarations(psiFile: PsiFile): String =
        PsiSnippetsHandler.EP.computeSafeIfAny {
            it.extractDeclarations(psiFile)
        } ?: ""

    private fun filterSnippets(
        snippets: List<FileItem>,
        leftContext: String,
        openedFiles: List<PsiFile>,
    ): List<FileItem> =
        snippets
            .filter { it.content.isNotBlank() }
            // Opened tabs rank first, then files whose name appears before the cursor
            .sortedByDescending { snippet ->
                var score = 0
                val filenameWithoutExtension =
                    snippet.filename
                        .substringAfterLast('/')
                        .removeSuffix(".kt")
                        .removeSuffix(".java")
                if (leftContext.contains(filenameWithoutExtension, ignoreCase = true)) score += 10
                if (snippet.filename in openedFiles.mapNotNull { it.virtualFile?.path?.removePrefix(it.project.basePath ?: "") }) score += 1000
                score
            }

    private fun removeDuplicates(snippets: List<FileItem>): List<FileItem> {
        val seen = mutableSetOf<String>()
        // seen.add returns false for content already kept, so only the first copy of each text
        // survives.
        return snippets.filter { seen.add(it.content) }
    }

    private fun limitSnippets(
        snippets: List<FileItem>,
        maxSize: Int = MAX_SIZE,
    ): List<FileItem> {
        var totalSize = 0
        // takeWhile stops at the first snippet that does not fit, even if later smaller ones
        // would: sizes 3000, 2000, 500 keep only the first, since 3000+2000 exceeds 4800.
        return snippets.takeWhile { snippet ->
            val snippetSize = snippet.content.toByteArray().size
            if (totalSize + snippetSize <= maxSize) {
                totalSize += snippetSize
                true
            } else {
                false
            }
        }
    }
}
