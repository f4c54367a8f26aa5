// Stand-in for the IntelliJ Platform: stub indexes exist by key but hold nothing (no parser).
package com.intellij.psi.stubs

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processor
import com.intellij.util.indexing.IdFilter

class StubIndexKey<K, Psi : PsiElement> private constructor(val name: String) {
    override fun toString() = name

    companion object {
        @JvmStatic fun <K, Psi : PsiElement> createIndexKey(name: String): StubIndexKey<K, Psi> = StubIndexKey(name)
    }
}

/**
 * Both methods call no processor and return true, as if every index were empty, whereas the
 * platform feeds them the indexed entries.
 */
open class StubIndex {
    open fun <K> processAllKeys(indexKey: StubIndexKey<K, *>, processor: Processor<in K>, scope: GlobalSearchScope): Boolean = true

    open fun <K, Psi : PsiElement> processElements(
        indexKey: StubIndexKey<K, Psi>, key: K, project: Project, scope: GlobalSearchScope?, idFilter: IdFilter?,
        requiredClass: Class<Psi>, processor: Processor<in Psi>,
    ): Boolean = true

    companion object {
        private val instance = StubIndex()
        @JvmStatic fun getInstance(): StubIndex = instance
    }
}
