// Stand-in for the IntelliJ Platform: element patterns match by class.
package com.intellij.patterns

import com.intellij.psi.PsiElement

open class PsiElementPattern<T : PsiElement>(val aClass: Class<T>) {
    fun accepts(o: Any?): Boolean = aClass.isInstance(o)
}

object PlatformPatterns {
    @JvmStatic fun psiElement(): PsiElementPattern<PsiElement> = PsiElementPattern(PsiElement::class.java)
}
