/*
 * Keeps one application-wide set of PSI elements to highlight. A single element or a whole file is
 * scanned for class and method signatures, and the matches are added to a weak set. Callers then
 * check membership to decide whether an element is highlighted.
 */
package com.syderix.sberai.service.generation.testcase.processing.platform

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.syderix.sberai.service.context.util.SignatureExtractor
import com.syderix.sberai.util.openapi.PluginUtils
import java.util.Collections
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic

/**
 * Application-level service, so one set of elements is shared across all open projects; entries are
 * held weakly and invalid ones are dropped when new elements are added.
 */
@Service
class TestcaseHintProvider {

    /**
     * Backed by a WeakHashMap, so entries drop out once their elements are no longer strongly
     * reachable, and lookups use the elements' equals and hashCode.
     */
    private val highlightElements: MutableSet<PsiElement> = Collections.newSetFromMap(WeakHashMap<PsiElement, Boolean>())

    companion object {
        @JvmStatic
        val instance: TestcaseHintProvider
            get() = ApplicationManager.getApplication().getService(TestcaseHintProvider::class.java)
    }

    fun addHintForElement(psiElement: PsiElement) {
        val psiRoot = psiElement.originalElement
        processElements(psiRoot)
    }

    fun shouldHighlightElement(psiElement: PsiElement): Boolean = highlightElements.contains(psiElement)
    fun highlightFile(virtualFile: VirtualFile) {
        // Resolves the file through the project from PluginUtils, which must be non-null; a file
        // with no PSI is ignored.
        val psiRoot = PsiManager.getInstance(PluginUtils.project!!).findFile(virtualFile)?.originalElement ?: return

        processElements(psiRoot)
    }

    private fun processElements(psiRoot: PsiElement) {
        val result = SignatureExtractor.scanAST(psiRoot, "CLASS") + SignatureExtractor.scanAST(psiRoot, "METHOD")

        // Invalid entries are pruned only here, before each add, so the set can still hold stale
        // elements between scans.
        highlightElements.removeIf { !it.isValid }
        result.map { highlightElements.add(it) }
    }
}
