/*
 * Builds a FileFacade summary of a PSI element. Each direct child is walked recursively to find
 * import-list and class nodes by their element type name. Imports are kept as raw text, and
 * classes are converted through ClassFacade.fromPsiElement. Both lookups share the string match in
 * scanAST.
 */
package com.syderix.sberai.service.context.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.elementType
import com.syderix.sberai.service.context.model.psiFacade.ClassFacade
import com.syderix.sberai.service.context.model.psiFacade.FileFacade

class SignatureExtractor {

    fun getSignature(file: PsiFile): FileFacade {
        return getSignature(file.originalElement, file.name)
    }

    fun getSignature(file: PsiElement, fileName: String): FileFacade {
        // Matching does not stop scanning, so a class nested inside another class is also
        // collected and becomes its own ClassFacade entry.
        val imports: List<PsiElement> = file.children.flatMap { scanAST(it, "IMPORT_LIST") }
        val classes: List<PsiElement> = file.children.flatMap { scanAST(it, "CLASS") }

        return FileFacade(
            name = fileName,
            imports = imports.map { it.text },
            classes = classes.map { ClassFacade.fromPsiElement(it) }
        )
    }

    companion object {
        // Recursively collects the element and its descendants whose element type name equals elementType.
        fun scanAST(psiElement: PsiElement, elementType: String): List<PsiElement> {
            val result = mutableListOf<PsiElement>()
            if (psiElement.elementType.toString() == elementType) {
                result.add(psiElement)
            }
            for (child in psiElement.children) {
                result.addAll(scanAST(child, elementType))
            }
            return result
        }
    }
}
