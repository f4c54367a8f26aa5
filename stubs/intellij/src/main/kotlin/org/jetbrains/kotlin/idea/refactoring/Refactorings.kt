// Stand-in for the IntelliJ Platform (Kotlin plug-in).
@file:JvmName("KotlinRefactoringUtilKt")
package org.jetbrains.kotlin.idea.refactoring

import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtModifierListOwner

fun KtModifierListOwner.isAbstract(): Boolean = modifierList?.hasModifier(KtTokens.ABSTRACT_KEYWORD) == true
