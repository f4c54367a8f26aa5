/*
 * Walks a Kotlin PSI tree, counting each element it enters and passing the target of every
 * resolvable reference expression to the consumer. The consumer's Boolean answer decides whether
 * the walk goes on into that reference expression's children.
 */
package com.tellavan.kotlin

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiInvalidElementAccessException
import org.jetbrains.kotlin.idea.completion.reference
import org.jetbrains.kotlin.idea.structuralsearch.visitor.KotlinRecursiveElementWalkingVisitor
import org.jetbrains.kotlin.psi.KtReferenceExpression

internal class KotlinRecursiveReferenceVisitor(
    private val consumer: (PsiElement) -> Boolean
) : KotlinRecursiveElementWalkingVisitor() {

    var visitedElements = 0L
        private set

    override fun visitElement(element: PsiElement) {
        visitedElements++
        super.visitElement(element)
    }

    override fun visitReferenceExpression(expression: KtReferenceExpression) {
        // A reference whose PSI has become invalid during resolution is handled like an unresolved
        // one.
        val resolved = try {
            expression.reference()?.resolve()
        } catch (e: PsiInvalidElementAccessException) {
            null
        }
        // The consumer sees only resolved targets; unresolved references are always descended
        // into.
        val traverseNested = if (resolved != null)
            consumer(resolved)
        else
            true
        if (traverseNested)
            super.visitReferenceExpression(expression)
    }
}
