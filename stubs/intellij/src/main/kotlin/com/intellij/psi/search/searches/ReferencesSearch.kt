// Stand-in for the IntelliJ Platform: without a parser no references are found.
package com.intellij.psi.search.searches

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope

object ReferencesSearch {
    @JvmStatic fun search(element: PsiElement, searchScope: GlobalSearchScope): Iterable<PsiReference> = emptyList()
}
