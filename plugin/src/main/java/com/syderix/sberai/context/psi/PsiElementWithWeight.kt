/*
 * Pairs a PSI element with a name and a numeric weight.
 */
package com.syderix.sberai.context.psi

import com.intellij.psi.PsiElement

data class PsiElementWithWeight(val element: PsiElement, val name: String, val weight: Double)
