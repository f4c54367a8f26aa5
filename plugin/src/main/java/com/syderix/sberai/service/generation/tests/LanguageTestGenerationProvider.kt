package com.syderix.sberai.service.generation.tests

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiRecursiveElementVisitor
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.testsuite.TestGenClient
import com.syderix.sberai.testgen.api.CodeElement
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.services.LanguageUiSupport
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.openapi.PsiUtil
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom
import java.lang.ref.SoftReference
import java.util.EnumSet
import java.util.concurrent.CompletableFuture

/**
 * Provides language-specific implementation details for test generation at the language level.
 */
interface LanguageTestGenerationProvider {
    companion object {
        val EP = ExtensionPointName.create<LanguageTestGenerationProvider>("com.syderix.sberai.testGenerationProvider")

        /**
         * Gets a [TestGenClient] for the language providers to use.
         */
        val testgenClient: TestGenClient
            get() = TellaVanClientService.client.testGenClient()

    }


    /**
     * Returns a set of languages that this provider supports.
     */
    val languages: EnumSet<Language>

    /**
     * Determines whether this provider can provide tests for the given element.
     */
    fun isSupported(element: PsiElement): Boolean

    /**
     * Walks the PSI tree up from the given element until finds an element for which [isSupported] returns true.
     */
    fun findSupported(element: PsiElement): PsiElement? {
        var e: PsiElement? = element
        // The walk stops at the file, so only declarations inside it are tried and the file itself
        // never is. Returns null when no named ancestor qualifies.
        while (e != null && e !is PsiFile) {
            if (e is PsiNameIdentifierOwner) {
                // The name identifier is what gets checked and returned, not the owner. Owners
                // without an identifier are skipped and the walk goes on to the parent.
                e.nameIdentifier?.takeIf { isSupported(it) }
                    ?.let { return it }
            }
            e = e.parent
        }
        return null
    }

    val uiSupport: LanguageUiSupport

    /**
     * Creates a [TestableElement] for the given element with a lazy reference to it.
     */
    fun toTestableElement(elementRef: () -> PsiElement?): TestableElement {
        return TestableElement(elementRef, this)
    }

    /**
     * Creates a [TestableElement] from the given element.
     *
     * Creates a soft reference to the element to avoid holding onto PSI elements for long periods.
     */
    fun toTestableElement(element: PsiElement): TestableElement {
        // The reference may be cleared once the element is otherwise unreachable, so the lambda
        // can later return null.
        val ref = SoftReference(element)
        return toTestableElement { ref.get() }
    }

    /**
     * Starts a new session directly from a code element.
     *
     * The implementation encapsulates the use of language-specific providers.
     */
    fun newSession(element: TestableElement, origin: TestgenStartedFrom): CompletableFuture<out AbstractSession>

    /**
     * Queries for testable elements within the given scope that match the query string.
     *
     * May be expensive.
     */
    fun queryProject(query: Query, checkCancelled: () -> Unit = {}): Collection<TestableElement>


    /**
     * Returns element info to use in testgen API requests.
     */
    fun getElementInfo(element: PsiElement): TestableElement.Info {
        val file = element.containingFile.virtualFile
        // The element must have a name; a null name throws here.
        val id = PsiUtil.getName(element)!!
        return TestableElement.Info(file.path, file.name, id)
    }

    /**
     * Attempts to get the qualified name of the given element.
     */
    fun getQualifiedName(element: PsiElement): String?

    /**
     * Returns the visitor used to strip bodies from PSI elements.
     */
    val bodyStrippingVisitor: PsiRecursiveElementVisitor

    /**
     * Builds a [CodeElement] from the given element.
     */
    fun getCodeElement(element: PsiElement): CodeElement

}
