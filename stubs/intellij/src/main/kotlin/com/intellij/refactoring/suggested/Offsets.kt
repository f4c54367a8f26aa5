// Stand-in for the IntelliJ Platform.
@file:JvmName("UtilsKt")
package com.intellij.refactoring.suggested

import com.intellij.psi.PsiElement

val PsiElement.startOffset: Int get() = textRange.startOffset
