package com.syderix.sberai.ctxmngr.bm25

import com.intellij.util.containers.FixedHashMap

/**
 * Cache for similarity scores to avoid redundant calculations
 */
class SimilarityCache(maxSize: Int) {
    // Cache to store document relevance scores for a query
    private val cache = FixedHashMap<Key, List<Score>>(maxSize)

    private class Key(val terms: List<String>) {
        // Hashed once at construction, so the terms list must not change afterwards or the key is
        // lost.
        private val cachedHash = terms.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            return terms == (other as Key).terms
        }

        override fun hashCode(): Int {
            return cachedHash
        }
    }

    val size get() = cache.size

    /**
     * Gets the scores for a query from cache or computes and caches it
     */
    @Synchronized
    fun get(query: List<String>, factory: () -> List<Score>): List<Score> {
        val key = Key(query)
        // The factory runs under the lock, so concurrent calls for one query compute it once.
        return cache.computeIfAbsent(key) { factory() }
    }
}
