package com.syderix.sberai.service.generation.tests

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiRecursiveElementVisitor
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

interface LanguageTestGenerationProvider {

    fun isSupported(element: PsiElement): Boolean

    val languages: EnumSet<Language>

    /**
     * Walks up from [element] to the containing file and returns the first supported name identifier.
     */
    fun findSupported(element: PsiElement): PsiElement? {
        // Stops at the file, so the file itself is never returned; the innermost supported
        // identifier wins.
        var current: PsiElement? = element
        while (current != null && current !is PsiFile) {
            if (current is PsiNameIdentifierOwner) {
                // Only name identifiers are tested with isSupported, not their owners.
                val expanded = current.nameIdentifier
                if (expanded != null && isSupported(expanded)) {
                    return expanded
                }
            }
            current = current.parent
        }

        return null
    }

    val uiSupport: LanguageUiSupport

    /**
     * Creates a [TestableElement] using the specified [elementRef].
     */
    fun toTestableElement(elementRef: () -> PsiElement): TestableElement =
        TestableElement(elementRef, this)

    /**
     * Creates a [TestableElement] wrapping the specified [element].
     * Use only when you can sure that the [element] will not expire.
     */
    fun toTestableElement(element: PsiElement): TestableElement =
        SoftReference(element).let { ref -> toTestableElement { ref.get() } }

    fun newSession(element: TestableElement, origin: TestgenStartedFrom): CompletableFuture<out AbstractSession>

    /**
     * Queries the project for testable elements matching the [query]
     */
    fun queryProject(query: Query, checkCancelled: () -> Unit = {}): Collection<TestableElement>

    fun getElementInfo(element: PsiElement): TestableElement.Info {
        val file = element.containingFile.virtualFile
        // Throws if PsiUtil.getName returns null for this element.
        val id = PsiUtil.getName(element)!!
        return TestableElement.Info(file.path, file.name, id)
    }

    fun getQualifiedName(element: PsiElement): String?

    val bodyStrippingVisitor: PsiRecursiveElementVisitor

    fun getCodeElement(element: PsiElement): CodeElement
}
