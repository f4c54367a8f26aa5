/*
 * Finds files and PSI elements that match a text query, and locates folders by name in the virtual
 * file tree. Index and PSI lookups run inside read actions. Both query methods first scan every
 * file name or index key for a case-insensitive substring match, then resolve the matches to files
 * or elements. They call checkCancelled for each name, key or element, so a caller can stop a long
 * scan by throwing from it.
 */
package com.syderix.sberai.util.openapi

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.stubs.StubIndex
import com.intellij.psi.stubs.StubIndexKey
import com.intellij.util.indexing.IdFilter

object PsiUtil {

    private val logger = Logger.getInstance(PsiUtil::class.java)

    @Deprecated("to be removed")
    fun getSrcRoot(virtualFile: VirtualFile): VirtualFile? {
        // Starts at the file itself and climbs through its parents, so the nearest enclosing
        // directory named src wins; null if none is found up to the root.
        var fs: VirtualFile? = virtualFile
        while (fs != null) {
            if (fs.name == "src" && fs.isDirectory) {
                return fs
            }
            fs = fs.parent
        }
        return null
    }

    @Deprecated("to be removed")
    fun getTestRoot(virtualFile: VirtualFile): VirtualFile? {
        // Depth-first search: the file itself is checked before its children, and the first match
        // in children order is returned.
        if (virtualFile.isDirectory && virtualFile.name == "test") {
            return virtualFile
        }
        for (file in virtualFile.children) {
            val testRoot = getTestRoot(file)
            if (testRoot != null) return testRoot
        }
        return null
    }

    fun getFilesByPattern(virtualFile: VirtualFile, pattern: String): List<VirtualFile> {
        // Case-sensitive substring match on the name; a matching directory is returned whole and
        // its children are not searched, e.g. pattern Test on directory FooTest gives only
        // FooTest.
        if (virtualFile.name.contains(pattern)) {
            return listOf(virtualFile)
        }
        return virtualFile.children.flatMap { getFilesByPattern(it, pattern) }
    }


    fun findFile(project: Project, file: VirtualFile): PsiFile? {
        return ReadAction.compute<PsiFile?, RuntimeException> {
            PsiManager.getInstance(project).findFile(file)
        }
    }


    fun getName(element: PsiElement): String? {
        return when {
            // Identifier tokens are tested first and give their own text; other named elements
            // give their declared name.
            element is LeafPsiElement && element.elementType.toString() == "IDENTIFIER" -> element.text
            element is PsiNamedElement -> element.name
            else -> null
        }
    }

    fun queryFileNames(
        query: CharSequence,
        scope: GlobalSearchScope,
        checkCancelled: () -> Unit = {},
    ): List<VirtualFile> {
        return ReadAction.compute<List<VirtualFile>, RuntimeException> {
            // A set, so a name seen more than once is resolved to files only once.
            val fileNames = mutableSetOf<String>()
            FilenameIndex.processAllFileNames({ s ->
                checkCancelled()
                if (isMatch(s, query)) {
                    fileNames.add(s)
                }
                true
            }, scope, null)
            // One name can match several files in scope; directories with matching names are
            // dropped.
            fileNames.flatMap { FilenameIndex.getVirtualFilesByName(it, scope) }
                .filter { !it.isDirectory }
        }
    }

    // Collects at most 30 matching elements per index key
    fun <K : CharSequence, V : PsiElement> queryStubIndex(
        query: CharSequence,
        indexKey: StubIndexKey<K, V>,
        project: Project,
        searchScope: GlobalSearchScope,
        clazz: Class<V>,
        checkCancelled: () -> Unit = {},
        elementFilter: (V) -> Boolean = { true },
    ): List<V> {
        return ReadAction.compute<List<V>, RuntimeException> {
            val fittingKeys = mutableListOf<K>()
            StubIndex.getInstance().processAllKeys(indexKey, { key ->
                checkCancelled()
                if (isMatch(key, query)) {
                    fittingKeys.add(key)
                }
                true
            }, searchScope)
            logger.debug { "($indexKey): Got ${fittingKeys.size} keys for query \"$query\"" }

            val fittingElements = mutableListOf<V>()
            val idFilter = IdFilter.getProjectIdFilter(project, false)
            for (key in fittingKeys) {
                // Needed besides the processor's false return, which only ends the current key:
                // with key A holding 25 matches and key B holding 10, B adds 5 and stops, and this
                // check then skips every later key.
                if (fittingElements.size >= 30) break
                StubIndex.getInstance().processElements(
                    indexKey, key, project, searchScope, idFilter, clazz,
                ) { element ->
                    checkCancelled()
                    if (elementFilter(element)) {
                        fittingElements.add(element)
                    }
                    // The limit of 30 counts elements across all keys together. Once it is
                    // reached, processing stops and no later keys are visited.
                    fittingElements.size < 30
                }
            }
            logger.debug { "($indexKey): Got ${fittingElements.size} elements for query \"$query\"" }
            return@compute fittingElements
        }
    }

    /**
     * An empty query matches every string.
     */
    private fun isMatch(s: CharSequence, query: CharSequence): Boolean =
        s.contains(query, ignoreCase = true)
}
