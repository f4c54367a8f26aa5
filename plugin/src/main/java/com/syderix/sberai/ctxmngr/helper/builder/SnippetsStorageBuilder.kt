/*
 * Keeps a bounded, insertion-ordered queue of file snippets that can be rebuilt per file, with the
 * oldest entries evicted first when space is needed. Each call to storeSnippets replaces a file's
 * earlier snippets and appends the new ones at the tail. toStorage copies the queue into a
 * SnippetsStorage, and calculateSimilarity turns the current entries into a BM25 model built from
 * each snippet's length and term frequencies.
 */
package com.syderix.sberai.ctxmngr.helper.builder

import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.ctxmngr.bm25.BM25
import com.syderix.sberai.ctxmngr.bm25.BM25Factory
import com.syderix.sberai.ctxmngr.bm25.Document
import com.syderix.sberai.ctxmngr.bm25.FileSnippet
import com.syderix.sberai.ctxmngr.helper.SnippetsStorage
import java.nio.file.Path
import java.util.ArrayDeque

class SnippetsStorageBuilder(
    private val maxSnippets: Int = 1000,
    snippets: List<FileSnippet> = emptyList()
) {
    companion object {
        private val logger = Logger.getInstance(SnippetsStorageBuilder::class.java)
    }

    /**
     * The head holds the oldest snippets, so eviction through pollFirst drops those first.
     */
    private val snippetsDeque = ArrayDeque(snippets)

    val size: Int
        get() = snippetsDeque.size

    fun toStorage(): SnippetsStorage {
        return SnippetsStorage(maxSnippets, snippetsDeque.toList())
    }

    fun storeSnippets(file: Path, snippets: List<Pair<String, Map<String, Int>>>, ensureStored: Boolean) {
        if (snippets.isEmpty()) {
            return
        }

        // remove all entries from the deque with the same file path
        snippetsDeque.removeAll { it.file == file }

        // With ensureStored false nothing is evicted and only free slots are filled: with a cap of
        // 1000, 995 entries stored and 10 new snippets, only the first 5 are kept.
        val addSnippets = !ensureStored || makeRoomForNewFile(file, snippets.size)
        if (!addSnippets) {
            return
        }

        // After makeRoomForNewFile this is at least snippets.size, so take keeps every snippet.
        val itemsToAdd = maxOf(0, maxSnippets - snippetsDeque.size)

        snippets
            .take(itemsToAdd)
            .forEachIndexed { index, snippetContent ->
                snippetsDeque.addLast(
                    FileSnippet(
                        file,
                        index,
                        snippetContent.first,
                        snippetContent.second
                    )
                )
            }
    }

    fun exists(file: Path): Boolean {
        return snippetsDeque.any { it.file == file }
    }

    fun removeAll(files: Set<Path>) {
        snippetsDeque.removeIf { files.contains(it.file) }
    }

    fun calculateSimilarity(): BM25 {
        val documents = snippetsDeque.map { Document(it.content.length, it.termFreq) }
        return BM25Factory.calculate(documents)
    }

    /**
     * Returns false without evicting anything when the file alone exceeds the cap; otherwise it
     * pops from the head until the new snippets fit, which may drop snippets of several other
     * files.
     */
    private fun makeRoomForNewFile(file: Path, numSnippets: Int): Boolean {
        if (logger.isDebugEnabled) {
            logger.debug("Freeing up space for $file, numSnippets=$numSnippets")
        }

        if (numSnippets > maxSnippets) {
            logger.info("File $file has too many snippets. Cannot store.")
            return false
        }

        while (snippetsDeque.size + numSnippets > maxSnippets) {
            val snippetToRemove = snippetsDeque.pollFirst()
            if (snippetToRemove != null && logger.isDebugEnabled) {
                logger.debug("Removed snippet from file: ${snippetToRemove.file}")
            }
        }

        if (logger.isDebugEnabled) {
            logger.debug("Space freed: similarityContent.size=${snippetsDeque.size}")
        }

        return true
    }

}
