/*
 * Wraps IntelliJ PSI, index and editor lookups in small helpers, most of them running their work
 * inside a read action. queryFileNames and queryStubIndex share one pattern: scan every key of an
 * index, keep the keys that isMatch accepts, then expand those keys into files or PSI elements.
 * Each key and element visited calls checkCancelled, so a caller can abort a long scan by throwing
 * from it. newFileFilter builds a file predicate from project content and, optionally, VCS ignore
 * status. toSnippet renders a class and its visible method signatures as text.
 */
package com.syderix.sberai.util.openapi

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.stubs.StubIndex
import com.intellij.psi.stubs.StubIndexKey
import com.intellij.util.Processor
import com.intellij.util.indexing.IdFilter

internal object PsiUtil {

    private val logger = Logger.getInstance(PsiUtil::class.java)

    fun findFile(project: Project, file: VirtualFile): PsiFile? {
        // ReadAction.compute holds the read lock only while the lambda runs, so this can be called
        // from any thread.
        return ReadAction.compute<PsiFile?, Throwable> {
            PsiManager.getInstance(project).findFile(file)
        }
    }

    fun getName(element: PsiElement): String? {
        return when(element) {
            is LeafPsiElement
            // This is a guard condition: a leaf whose element type does not print as "IDENTIFIER"
            // is not taken here and still goes on to the PsiNamedElement check.
            if (element.elementType.toString() == "IDENTIFIER") -> element.text
            is PsiNamedElement -> element.name
            else -> null
        }
    }

    fun queryFileNames(
        query: CharSequence,
        scope: GlobalSearchScope,
        checkCancelled: () -> Unit = { },
    ): List<VirtualFile> =
        ReadAction.compute<List<VirtualFile>, Throwable> {
            // A linked set drops duplicate names and keeps them in index visit order, so each name
            // is expanded only once.
            val names = linkedSetOf<String>()
            FilenameIndex.processAllFileNames(
                Processor {
                    checkCancelled()
                    if (isMatch(it, query)) names.add(it)
                    // Returning true keeps the processor going, so every file name in the scope is
                    // examined before any files are resolved.
                    true
                },
                scope,
                null
            )
            // One name can map to several files in the scope; directories are dropped. For
            // example, query "util" keeps "PsiUtil.kt" and "VfsUtils.kt", and each expands to all
            // files with that name.
            names.flatMap {
                FilenameIndex.getVirtualFilesByName(it, scope)
                    .filter { file -> !file.isDirectory }
            }
        }

    fun <K : CharSequence, V : PsiElement> queryStubIndex(
        query: CharSequence,
        indexKey: StubIndexKey<K, V>,
        project: Project,
        searchScope: GlobalSearchScope,
        clazz: Class<V>,
        checkCancelled: () -> Unit = { },
        elementFilter: (V) -> Boolean = { true }
    ): List<V> =
        ReadAction.compute<List<V>, Throwable> {
            // Keys are gathered completely before any element lookup, so all matching keys are
            // known before the capped element phase begins.
            val filteredKeys: MutableList<K> = mutableListOf()
            StubIndex.getInstance().processAllKeys(
                indexKey, Processor { key ->
                    checkCancelled()
                    if (isMatch(key, query)) {
                        filteredKeys.add(key)
                    }
                    true
                }, searchScope
            )
            logger.debug { "($indexKey): Got ${filteredKeys.size} keys for query \"$query\"" }
            val result: MutableList<V> = mutableListOf()
            val idFilter = IdFilter.getProjectIdFilter(project, false)
            for (key in filteredKeys) {
                // Worked case: key A yields 25 accepted elements and key B yields 10. B stops
                // after its 5th accepted element, at 30, and no later key is scanned.
                if (result.size >= 30) break
                // The result list is shared across all keys. Returning false ends the scan of
                // the current key, and the loop stops before the next key once the cap is reached.
                StubIndex.getInstance().processElements(indexKey, key, project, searchScope, idFilter, clazz, Processor {
                    checkCancelled()
                    // Rejected elements do not count toward the cap; only accepted ones grow the
                    // result.
                    if (elementFilter(it)) result.add(it)
                    // stop once 30 elements have been collected
                    result.size < 30
                })
            }
            logger.debug { "($indexKey): Got ${result.size} elements for query \"$query\"" }
            result
        }

    /**
     * Case-insensitive substring test, so an empty query matches every key or name.
     */
    private fun isMatch(s: CharSequence, query: CharSequence) =
        s.contains(query, ignoreCase = true)

    fun newFileFilter(project: Project, useGitignore: Boolean): (PsiFile) -> Boolean {
        val fileIndex = ProjectFileIndex.getInstance(project)
        // The service is fetched once and captured, so the returned predicate does no lookup per
        // call.
        val byContent: (PsiFile) -> Boolean = { file -> fileIndex.isInContent(file.virtualFile) }
        if (!useGitignore) return byContent
        val statusMgr = FileStatusManager.getInstance(project)
        // Content membership is tested first, and the ignore status is only queried for files
        // inside project content.
        return { byContent(it) && statusMgr.getStatus(it.virtualFile) != FileStatus.IGNORED }
    }

    /**
     *  [modifiers] class|interface className {
     *      [modifiers] [returnType] methodName[params]
     *      [modifiers] [returnType] methodName[params]
     *  }
     */
    fun toSnippet(clazz: PsiClass) = with(clazz) {
        // Example output: "public class Foo {\n    public void bar(int x)\n}"; modifier text
        // appears verbatim, annotations included.
        buildString {
            // listOfNotNull drops a missing modifier list, so no stray blank precedes "class".
            append(listOfNotNull(
                modifierList?.text,
                if (isInterface) "interface" else "class",
                "$name"
            ).joinToString(" "))
                .append(" {\n")
            // Only private and protected methods are dropped; public and package-private ones
            // stay.
            methods.filter { !(it.hasModifierProperty(PsiModifier.PRIVATE) || it.hasModifierProperty(PsiModifier.PROTECTED)) }
                .forEach {
                    append("    ")
                        .append(listOfNotNull(
                            it.modifierList.text,
                            it.returnType?.canonicalText,
                            it.name + it.parameterList.text
                        ).joinToString(" "))
                        .append('\n')
                }
            append("}")
        }
    }

    fun getOpenFiles(project: Project): List<PsiFile> {
        val psiManager = PsiManager.getInstance(project)
        return FileEditorManager.getInstance(project)
            .openFiles
            .mapNotNull { psiManager.findFile(it) }
    }

    fun getPsiFile(project: Project, document: Document): PsiFile? =
        PsiDocumentManager.getInstance(project).getPsiFile(document)
}
