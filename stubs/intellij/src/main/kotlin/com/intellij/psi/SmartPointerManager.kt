// Stand-in for the IntelliJ Platform: smart pointers hold their element while it is valid.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

interface SmartPsiElementPointer<E : PsiElement> {
    val element: E?
    val containingFile: PsiFile?
}

interface SmartPsiFileRange : SmartPsiElementPointer<PsiElement> {
    val range: TextRange?
}

open class SmartPointerManager(private val project: Project) {
    /**
     * The pointer holds the element itself and gives null once the element is invalid, whereas
     * platform pointers find the element again after changes.
     */
    open fun <E : PsiElement> createSmartPsiElementPointer(element: E): SmartPsiElementPointer<E> = object : SmartPsiElementPointer<E> {
        override val element: E? get() = element.takeIf { it.isValid }
        override val containingFile: PsiFile? get() = element.containingFile
    }

    open fun createSmartPsiFileRangePointer(file: PsiFile, range: TextRange): SmartPsiFileRange = object : SmartPsiFileRange {
        override val element: PsiElement? get() = file.takeIf { it.isValid }
        override val containingFile: PsiFile? get() = file.takeIf { it.isValid }
        override val range: TextRange? get() = range.takeIf { file.isValid }
    }

    companion object {
        @JvmStatic fun getInstance(project: Project): SmartPointerManager = project.getService(SmartPointerManager::class.java)
    }
}
