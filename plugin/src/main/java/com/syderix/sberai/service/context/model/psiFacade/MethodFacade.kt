package com.syderix.sberai.service.context.model.psiFacade

import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType

// A method seen through its signature elements (the children before its body).
data class MethodFacade(
    val psiRoot: PsiElement,
    val psiRepresentation: List<PsiElement>
) : BaseFacade {
    override fun toString(): String = psiRepresentation.joinToString(separator = " ") { it.text.trim() }

    override fun getName(): String = psiRepresentation.firstOrNull { it.elementType.toString() == "IDENTIFIER" }?.text ?: ""

    override fun getFullText(): String = psiRoot.text

    fun containingClass(): ClassFacade? {
        var psiElement: PsiElement? = psiRoot.parent
        while (psiElement != null) {
            if (psiElement.elementType.toString() == "CLASS") return ClassFacade.fromPsiElement(psiElement)
            psiElement = psiElement.parent
        }
        return null
    }
}
