// Stand-in for the IntelliJ Platform (Kotlin plug-in): PSI helpers.
@file:JvmName("KtPsiUtilKt")
package org.jetbrains.kotlin.psi.psiUtil

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtModifierListOwner

val PsiElement.parents: Sequence<PsiElement>
    get() = generateSequence(if (this is PsiFile) null else parent as PsiElement?) { if (it is PsiFile) null else it.parent as PsiElement? }

/**
 * Here any enclosing class counts; the Kotlin plug-in gives only the class whose body or
 * constructor declares it.
 */
fun KtDeclaration.getContainingClassOrObject(): KtClassOrObject? = PsiTreeUtil.getParentOfType(this, KtClassOrObject::class.java)

fun KtModifierListOwner.isPrivate(): Boolean = modifierList?.hasModifier(KtTokens.PRIVATE_KEYWORD) == true

fun KtModifierListOwner.isProtected(): Boolean = modifierList?.hasModifier(KtTokens.PROTECTED_KEYWORD) == true

val KtModifierListOwner.isPublic: Boolean
    get() = modifierList.let { m -> m == null || listOf(KtTokens.PRIVATE_KEYWORD, KtTokens.PROTECTED_KEYWORD, KtTokens.INTERNAL_KEYWORD).none(m::hasModifier) }
