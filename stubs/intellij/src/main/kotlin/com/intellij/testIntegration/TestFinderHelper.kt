// Stand-in for the IntelliJ Platform: an element is a test when its file lies in test sources.
package com.intellij.testIntegration

import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilCore

object TestFinderHelper {
    @JvmStatic fun isTest(element: PsiElement?): Boolean {
        val file = PsiUtilCore.getVirtualFile(element) ?: return false
        return ProjectFileIndex.getInstance(element!!.project).isInTestSourceContent(file)
    }
}
