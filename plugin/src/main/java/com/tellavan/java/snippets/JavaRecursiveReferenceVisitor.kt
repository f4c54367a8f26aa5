/*
 * Walks a Java PSI tree, counting visited elements and passing the class behind each resolved
 * class or method reference to a callback whose result decides whether that reference's children
 * are walked.
 */
package com.tellavan.java.snippets

import com.intellij.psi.JavaRecursiveElementWalkingVisitor
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiJavaCodeReferenceElement
import com.intellij.psi.PsiMethod

class JavaRecursiveReferenceVisitor(val consumer: (PsiClass) -> Boolean) : JavaRecursiveElementWalkingVisitor() {
    var visitedElements: Long = 0
        private set

    override fun visitElement(element: PsiElement) {
        visitedElements++
        super.visitElement(element)
    }

    override fun visitReferenceElement(reference: PsiJavaCodeReferenceElement) {
        val target = reference.resolve()
        // Method targets are reported as their containing class and pruned if they have none;
        // other or unresolved targets are always descended.
        val traverse = when (target) {
            is PsiClass -> consumer(target)
            is PsiMethod -> target.containingClass?.let { consumer(it) } ?: false
            else -> true
        }

        if (traverse) {
            visitElement(reference)
        }
    }
}
