// Stand-in for the IntelliJ Platform: PSI elements; like platform types, `parent` and `containingFile` may be null at runtime.
package com.intellij.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import javax.swing.Icon

interface PsiElement {
    val project: Project
    val language: Language
    val parent: PsiElement
    val children: Array<PsiElement>
    val firstChild: PsiElement?
    val lastChild: PsiElement?
    val nextSibling: PsiElement?
    val prevSibling: PsiElement?
    val containingFile: PsiFile
    val textRange: TextRange
    val textOffset: Int
    val textLength: Int
    val text: String
    val node: ASTNode
    val isValid: Boolean
    val originalElement: PsiElement
    val navigationElement: PsiElement
    val references: Array<PsiReference>
    val reference: PsiReference?
    fun accept(visitor: PsiElementVisitor)
    fun acceptChildren(visitor: PsiElementVisitor)
    fun copy(): PsiElement
    fun delete()
    fun replace(newElement: PsiElement): PsiElement
    fun getIcon(flags: Int): Icon?
}

interface PsiNamedElement : PsiElement {
    val name: String?
}

interface PsiNameIdentifierOwner : PsiNamedElement {
    val nameIdentifier: PsiElement?
    val identifyingElement: PsiElement? get() = nameIdentifier
}

interface PsiQualifiedNamedElement : PsiNamedElement {
    val qualifiedName: String?
}

interface PsiReference {
    val element: PsiElement
    fun resolve(): PsiElement?
    fun handleElementRename(newElementName: String): PsiElement
}

interface PsiWhiteSpace : PsiElement

class PsiInvalidElementAccessException(element: PsiElement?, message: String? = null) : RuntimeException(message ?: "Element $element is invalid") {
    /**
     * setInvalidationTrace ignores both arguments in this stub, whereas the platform keeps the
     * trace on the element to report where it was invalidated.
     */
    companion object {
        @JvmStatic fun setInvalidationTrace(element: com.intellij.openapi.util.UserDataHolder, trace: Any?) {}
    }
}
