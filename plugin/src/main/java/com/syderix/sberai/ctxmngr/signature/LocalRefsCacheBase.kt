/*
 * Caches per-editor lists of dependencies, keyed by scope and statement, in the editor's user
 * data. When the file has no document or open editor, nothing is cached and the caller's compute
 * lambda runs directly. On a miss, the lambda runs with a fresh set, its results are stored as
 * smart pointers, and then they are filtered against the caller's visited set. On a hit, the
 * stored pointers are resolved, dead or invalid elements are dropped, and the rest are
 * deduplicated against that same visited set.
 */
package com.syderix.sberai.ctxmngr.signature

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Общая логика кэширования зависимостей per-editor.
 */
abstract class LocalRefsCacheBase(protected val project: Project) : Disposable {

    private val log = Logger.getInstance(LocalRefsCacheBase::class.java)

    /**
     * Кэш per-editor в UserData: scopeId -> stmtKey -> зависимости.
     */
    companion object {
        // The outer map is keyed by scopeId and the inner map by stmtKey, so one editor holds the
        // entries for every scope it has seen.
        private val CACHE_KEY: Key<ConcurrentHashMap<String, ConcurrentHashMap<String, List<CachedDep>>>> =
            Key.create("LocalRefsCache.editorCache")
    }

    /**
     * A smart pointer lets an entry outlive PSI edits, but its element can later resolve to null
     * or become invalid.
     */
    data class CachedDep(
        val elementPointer: SmartPsiElementPointer<PsiElement>,
        val reason: DependencyReason
    )

    /**
     * Общий метод: кэш-лукап по scopeId + stmtKey, при miss — вызов [compute].
     * Наследники передают файл, ключи и [compute] — лямбду вычисления.
     */
    protected fun getOrComputeInternal(
        psiFile: PsiFile,
        scopeId: String,
        stmtKey: String,
        visited: MutableSet<PsiElement>,
        compute: (MutableSet<PsiElement>) -> List<SignatureContext.Dependency>
    ): List<SignatureContext.Dependency> {
        /**
         * This fallback does no caching, and compute receives and fills the caller's visited set
         * directly.
         */
        val document = PsiDocumentManager.getInstance(project).getDocument(psiFile)
            ?: return compute(visited)

        val editor = EditorFactory.getInstance().getEditors(document, project).firstOrNull()
            ?: return compute(visited)

        /**
         * The per-editor map is created lazily on the first lookup for this editor.
         */
        val fileCache = editor.getUserData(CACHE_KEY)
            ?: ConcurrentHashMap<String, ConcurrentHashMap<String, List<CachedDep>>>().also {
                editor.putUserData(CACHE_KEY, it)
            }

        val scopeCache = fileCache.getOrPut(scopeId) { ConcurrentHashMap() }

        val cached = scopeCache[stmtKey]
        if (cached != null) {
            val result = cached.mapNotNull { c ->
                val elem = c.elementPointer.element
                // visited.add both tests and records an element. For example, with 3 cached
                // entries, one invalid and one already visited, 1 dependency is returned.
                if (elem != null && elem.isValid && visited.add(elem))
                    SignatureContext.Dependency(elem, c.reason)
                else null
            }
            log.debug("cache HIT: stmtKey='${stmtKey.take(30)}' -> ${result.size}/${cached.size} valid deps")
            return result
        }

        /**
         * A fresh set keeps the stored list independent of what this caller has already visited,
         * so later hits from other callers see the full list.
         */
        val computed = compute(LinkedHashSet())

        val spm = SmartPointerManager.getInstance(project)
        val cachedDeps = computed.map { dep ->
            CachedDep(spm.createSmartPsiElementPointer(dep.element), dep.reason)
        }

        scopeCache[stmtKey] = cachedDeps
        log.debug("cache MISS: stmtKey='${stmtKey.take(30)}' -> computed ${computed.size} deps")

        /**
         * This filter also adds each returned element to visited, matching what the hit path does.
         */
        return computed.filter { visited.add(it.element) }
    }

    override fun dispose() {
        // Cache is per-editor, stored in UserData — no shared state to clean up
    }
}
