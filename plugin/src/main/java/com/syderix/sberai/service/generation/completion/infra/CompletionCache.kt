/*
 * Holds completion results under integer keys in a bounded least-recently-used map, with every
 * access synchronized on the cache.
 */
package com.syderix.sberai.service.generation.completion.infra

import com.syderix.sberai.completion.lookup.CompletionResult

class CompletionCache(private val maxSize: Int) {
    private val data = object : LinkedHashMap<Int, CompletionResult>(
        0,
        0.75f,
        true
    ) {
        // Evicts the least recently used entry once an insert exceeds maxSize. With access
        // ordering, reads also reorder entries.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, CompletionResult>?) = size > maxSize
    }

    @get:Synchronized
    val size: Int
        get() = data.size

    @Synchronized
    operator fun get(key: Int) = data[key]

    @Synchronized
    operator fun set(key: Int, value: CompletionResult) {
        data[key] = value
    }

    @Synchronized
    fun clear() = data.clear()
}
