/*
 * Pairs a PSI element supplier with the language provider that reports its info, gives its code
 * element, starts sessions for it and wraps related elements. elementRef is called again on every
 * access, so each nullable property returns null whenever the supplier yields no element.
 */
package com.syderix.sberai.testgen.api

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.syderix.sberai.service.generation.tests.LanguageTestGenerationProvider
import com.syderix.sberai.testgen.api.services.LanguageUiSupport
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom
import java.util.concurrent.CompletableFuture

class TestableElement(val elementRef: () -> PsiElement?,
                      val provider: LanguageTestGenerationProvider) {

    data class Info(val path: String, val fileName: String, val identifier: String)

    val file: VirtualFile?
        get() {
            val element = elementRef() ?: return null
            return element.containingFile?.virtualFile
        }

    fun getOrNull(): PsiElement? = elementRef()

    fun get(): PsiElement {
        // Unlike getOrNull, this throws IllegalStateException when the supplier returns null.
        return elementRef() ?: throw IllegalStateException("Element is null!")
    }

    val info: Info?
        get() {
            val element = elementRef() ?: return null
            return provider.getElementInfo(element)
        }

    val uiSupport: LanguageUiSupport
        get() = provider.uiSupport

    fun newSession(origin: TestgenStartedFrom): CompletableFuture<out AbstractSession> {
        return provider.newSession(this, origin)
    }

    /**
     * Returns null if the current element is missing or the transform returns null; otherwise the
     * provider wraps the result in a new TestableElement.
     */
    fun map(transform: (PsiElement?) -> PsiElement?): TestableElement? {
        val element = elementRef() ?: return null
        return transform(element)?.let { provider.toTestableElement(it) }
    }

    val codeElement: CodeElement?
        get() = elementRef()?.let { provider.getCodeElement(it) }
}
