// Stand-in for the IntelliJ Platform (Kotlin plug-in): walks an element's children.
package org.jetbrains.kotlin.idea.structuralsearch.visitor

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import org.jetbrains.kotlin.psi.KtReferenceExpression

abstract class KotlinRecursiveElementWalkingVisitor : PsiElementVisitor() {
    override fun visitElement(element: PsiElement) = element.acceptChildren(this)
    open fun visitReferenceExpression(expression: KtReferenceExpression) = visitElement(expression)
}
