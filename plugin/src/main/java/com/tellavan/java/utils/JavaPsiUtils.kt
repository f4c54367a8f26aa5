/*
 * Finds the class that contains a PSI element, reading under a read action.
 */
package com.tellavan.java.utils

import com.intellij.openapi.application.ReadAction
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

object JavaPsiUtils {
    fun getClass(element: PsiElement): PsiClass? {
        return ReadAction.compute<PsiClass?, RuntimeException> {
            // This lookup is strict, so a class element yields its outer class, or null at top
            // level.
            PsiTreeUtil.getParentOfType(element, PsiClass::class.java)
        }
    }
}
