/*
 * Extension helpers over IntelliJ PSI for Kotlin code: finding the nearest enclosing class or
 * object under a read lock, taking the part of a declaration that follows its signature, and
 * reading an element's start offset.
 */
package com.tellavan.kotlin.psi

import com.intellij.openapi.application.ReadAction
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPrimaryConstructor
import org.jetbrains.kotlin.psi.KtSecondaryConstructor

fun PsiElement.findParentClassOrObject(): KtClassOrObject? {
    return ReadAction.compute<KtClassOrObject?, RuntimeException> {
        PsiTreeUtil.getParentOfType(this, KtClassOrObject::class.java)?.let { it as KtClassOrObject }
    }
}

/**
 * Classes and primary constructors give the class's supertype list, secondary constructors their
 * delegation call and functions their body expression, while any other declaration gives null.
 */
fun KtNamedDeclaration.getDeclarationBody(): KtElement? =
    when (this) {
        is KtClassOrObject -> getSuperTypeList()
        is KtPrimaryConstructor -> getContainingClassOrObject().getSuperTypeList()
        is KtSecondaryConstructor -> getDelegationCall()
        is KtNamedFunction -> bodyExpression
        else -> null
    }

val PsiElement.startOffset: Int get() = textRange.startOffset
