// Stand-in for the IntelliJ Platform.
package com.intellij.navigation

import com.intellij.psi.PsiElement

interface PsiElementNavigationItem {
    val targetElement: PsiElement?
}
