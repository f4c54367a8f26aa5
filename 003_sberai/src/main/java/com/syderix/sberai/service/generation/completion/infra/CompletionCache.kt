/*
 * Stores completion results under Int keys in an access-ordered map, and every member is
 * synchronized on the instance so that callers on different threads share one map.
 */
package com.syderix.sberai.service.generation.completion.infra

import com.syderix.sberai.completion.lookup.CompletionResult

class CompletionCache(private val maxSize: Int) {
    private val data =
        object : LinkedHashMap<Int, CompletionResult>(0, 0.75f, true) {
            // Runs after each insert. Because the map is in access order, reads count as use, so
            // once size passes maxSize the least recently read or written key is evicted.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, CompletionResult>?): Boolean =
                size > maxSize
        }

    @get:Synchronized
    val size: Int
        get() = data.size

    @Synchronized
    fun get(key: Int): CompletionResult? = data[key]

    @Synchronized
    fun set(
        key: Int,
        value: CompletionResult,
    ) {
        data[key] = value
    }

    @Synchronized
    fun clear() {
        data.clear()
    }
}
