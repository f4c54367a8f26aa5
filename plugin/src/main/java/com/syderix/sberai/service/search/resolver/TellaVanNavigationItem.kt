package com.syderix.sberai.service.search.resolver

import com.intellij.psi.PsiElement

data class TellaVanNavigationItem(
    val psiElement: PsiElement?,
    val label: String,
    val path: String,
    val line: Int
) {
    override fun toString(): String {
        // Keeps only the last "/" segment, so "src/a/Foo.kt" at line 12 gives "Foo.kt:12", a tab,
        // then the label.
        val nameForList = path.split("/").last()
        return "$nameForList:$line\t$label"
    }
}
