// Stand-in for the IntelliJ Platform: values cached on PSI elements until a file they depend on changes.
package com.intellij.psi.util

import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.util.Collections
import java.util.WeakHashMap

interface CachedValue<T> {
    val value: T
}

fun interface CachedValueProvider<T> {
    fun compute(): Result<T>?

    class Result<T>(val value: T?, vararg val dependencyItems: Any?) {
        companion object {
            @JvmStatic fun <T> create(value: T?, vararg dependencies: Any?): Result<T> = Result(value, *dependencies)
        }
    }
}

object CachedValuesManager {
    private class Entry(val value: Any?, val deps: List<Any?>, val stamps: List<Long>)

    private val cache = Collections.synchronizedMap(WeakHashMap<PsiElement, MutableMap<Key<*>, Entry>>())

    /**
     * Only a PsiFile dependency is tracked. Any other dependency, such as a ModificationTracker
     * that the platform checks by its count, stamps 0 and never invalidates.
     */
    private fun stamp(dep: Any?): Long = (dep as? PsiFile)?.modificationStamp ?: 0

    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> getCachedValue(element: PsiElement, key: Key<CachedValue<T>>, provider: CachedValueProvider<T>): T? {
        val entries = synchronized(cache) { cache.getOrPut(element) { HashMap() } }
        synchronized(entries) {
            entries[key]?.takeIf { e -> e.deps.map(::stamp) == e.stamps }?.let { return it.value as T? }
        }
        val result = provider.compute()
        val deps = result?.dependencyItems?.toList().orEmpty()
        synchronized(entries) { entries[key] = Entry(result?.value, deps, deps.map(::stamp)) }
        return result?.value
    }
}
