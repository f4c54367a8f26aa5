package com.syderix.sberai.service.context.model.psiFacade

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.util.elementType

/**
 * A facade to wrap PSI field element
 */
data class FieldFacade(
    val psiRoot: PsiElement,
    val psiRepresentation: List<PsiElement>,
) : BaseFacade {
    override fun toString(): String {
        return psiRepresentation.joinToString(separator = " ") { it.text.trim() }
    }

    /**
     * Returns the name identifier of the root element when it declares one; otherwise the first
     * element found depth-first whose toString contains "PsiIdentifier", or "" if none is found.
     */
    override fun getName(): String = (psiRoot as? PsiNameIdentifierOwner)?.nameIdentifier?.text
        ?: psiRepresentation
        .flatMap { scanAST(it) }
        .firstOrNull()?.text ?: ""

    override fun getFullText() = psiRoot.text

    fun containingClass(): ClassFacade? {
        var element = psiRoot
        // The element itself is checked first. The top element, which has no parent, is never
        // checked. A new ClassFacade is built for the nearest CLASS on every call.
        while (element.parent != null) {
            if (element.elementType.toString() == "CLASS")
                return ClassFacade.fromPsiElement(element)

            element = element.parent
        }

        return null
    }

    private fun scanAST(psiElement: PsiElement): List<PsiElement> {
        val r = mutableListOf<PsiElement>()

        if (psiElement.toString().contains("PsiIdentifier"))
            r.add(psiElement)

        for (child in psiElement.children)
            r.addAll(scanAST(child))

        return r
    }
}
