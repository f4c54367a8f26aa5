// Stand-in for the IntelliJ Platform (Kotlin plug-in).
@file:JvmName("ReferenceUtilsKt")
package org.jetbrains.kotlin.idea.completion

import com.intellij.psi.PsiReference
import org.jetbrains.kotlin.psi.KtReferenceExpression

fun KtReferenceExpression.reference(): PsiReference? = references.firstOrNull()
