// Stand-in for the IntelliJ Platform: defaults for elements without a syntax tree.
package com.intellij.psi.impl

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiReference
import com.intellij.psi.tree.IElementType
import javax.swing.Icon

abstract class PsiElementBase : PsiElement {
    protected open val elementTypeName: String get() = "ELEMENT"
    override val children: Array<PsiElement> get() = emptyArray()
    override val firstChild: PsiElement? get() = null
    override val lastChild: PsiElement? get() = null
    override val nextSibling: PsiElement? get() = null
    override val prevSibling: PsiElement? get() = null
    override val textRange: TextRange get() = TextRange(0, textLength)
    override val textOffset: Int get() = 0
    override val textLength: Int get() = text.length
    override val isValid: Boolean get() = true
    override val originalElement: PsiElement get() = this
    override val navigationElement: PsiElement get() = this
    override val references: Array<PsiReference> get() = emptyArray()
    override val reference: PsiReference? get() = null
    override val node: ASTNode get() = object : ASTNode { override val elementType = IElementType(elementTypeName, language) }
    override fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)
    override fun acceptChildren(visitor: PsiElementVisitor) = children.forEach { it.accept(visitor) }
    /**
     * copy returns this element, delete does nothing and replace returns the new element without
     * changing any tree, whereas the platform edits the PSI.
     */
    override fun copy(): PsiElement = this
    override fun delete() {}
    override fun replace(newElement: PsiElement): PsiElement = newElement
    override fun getIcon(flags: Int): Icon? = null
}

// A null where the platform (Java) signature shows a non-null type.
@Suppress("UNCHECKED_CAST")
internal fun <T> platformNull(): T = null as T
