/*
 * Wraps a field's PSI element together with its signature elements, as built by
 * ClassFacade.getFields. toString joins the trimmed signature texts with spaces. containingClass
 * walks up to the nearest CLASS ancestor, and ClassFacade's field filter uses that result.
 */
package com.syderix.sberai.service.context.model.psiFacade

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.util.elementType

data class FieldFacade(
    val psiRoot: PsiElement,
    val psiRepresentation: List<PsiElement>
) : BaseFacade {
    override fun toString(): String {
        return psiRepresentation.joinToString(separator = " ") { it.text.trim() }
    }

    /**
     * The root's name identifier when it declares one; otherwise the first PsiIdentifier found
     * depth-first across the signature elements, or an empty string if there is none.
     */
    override fun getName(): String {
        return (psiRoot as? PsiNameIdentifierOwner)?.nameIdentifier?.text
            ?: psiRepresentation.flatMap { scanAST(it) }.firstOrNull()?.text ?: ""
    }

    override fun getFullText(): String {
        return psiRoot.text
    }

    fun containingClass(): ClassFacade? {
        // Starts from the field itself and returns the nearest CLASS ancestor, wrapped anew. The
        // topmost element has no parent, so it is never tested, and the result is null when no
        // class is found.
        var psiElement = psiRoot
        while (psiElement.parent != null) {
            if (psiElement.elementType.toString() == "CLASS") {
                return ClassFacade.fromPsiElement(psiElement)
            }
            psiElement = psiElement.parent
        }
        return null
    }

    private fun scanAST(psiElement: PsiElement): List<PsiElement> {
        val result = mutableListOf<PsiElement>()
        // Matches on the element's toString text rather than its element type, collecting every
        // match in preorder.
        if (psiElement.toString().contains("PsiIdentifier")) {
            result.add(psiElement)
        }
        for (child in psiElement.children) {
            result.addAll(scanAST(child))
        }
        return result
    }

}
