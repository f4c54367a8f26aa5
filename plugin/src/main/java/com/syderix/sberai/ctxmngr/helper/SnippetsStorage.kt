/*
 * Holds a list of file snippets together with a capacity, and exposes the count, lookup by index
 * and a builder seeded with its current contents.
 */
package com.syderix.sberai.ctxmngr.helper

import com.syderix.sberai.ctxmngr.bm25.FileSnippet
import com.syderix.sberai.ctxmngr.helper.builder.SnippetsStorageBuilder
import java.nio.file.Path

class SnippetsStorage(
    private val maxSnippets: Int = DEFAULT_MAX_SNIPPETS_COUNT,
    private val snippets: List<FileSnippet> = listOf(),
) {
    companion object {
        const val DEFAULT_MAX_SNIPPETS_COUNT = 1_000
    }

    val size: Int get() = snippets.size

    fun toBuilder() = SnippetsStorageBuilder(maxSnippets, snippets)
    /**
     * An out-of-range index returns null instead of throwing.
     */
    operator fun get(index: Int): Pair<Path, String>? = snippets.getOrNull(index)?.let { s -> Pair(s.file, s.content) }
}
