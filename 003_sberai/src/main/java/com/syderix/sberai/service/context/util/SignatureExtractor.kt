/*
 * Builds a FileFacade summary of a PSI file. It walks every top-level child recursively,
 * collecting elements whose type name is IMPORT_LIST or CLASS. It keeps the text of each import
 * list and passes each class element to ClassFacade.fromPsiElement.
 */
package com.syderix.sberai.service.context.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.elementType
import com.syderix.sberai.service.context.model.psiFacade.ClassFacade
import com.syderix.sberai.service.context.model.psiFacade.FileFacade

class SignatureExtractor {

    fun getSignature(file: PsiFile): FileFacade {
        return getSignature(file.originalElement,file.name)
    }

    fun getSignature(file: PsiElement,fileName: String): FileFacade {
        val imports: List<PsiElement> = file.children.flatMap { scanAST(it,"IMPORT_LIST") }
        // scanAST keeps descending below a match, so a nested class is returned as its own entry
        // as well as within its outer class element.
        val classes: List<PsiElement> = file.children.flatMap { scanAST(it,"CLASS") }

        return FileFacade(fileName, imports.map({ it.text}), classes.map({ ClassFacade.fromPsiElement(it) }) )
    }

    companion object{
        // Recursively collects the element and all descendants whose element type name matches.
        fun scanAST(psiElement: PsiElement, elementType : String): List<PsiElement> {
            val result: MutableList<PsiElement> = ArrayList()
            // A null element type becomes the string "null" here, so it never matches a real type
            // name.
            if (psiElement.elementType.toString() == elementType) result.add(psiElement)
            for (child: PsiElement in psiElement.children) {
                result.addAll(scanAST(child,elementType))
            }
            return result
        }
    }
}
