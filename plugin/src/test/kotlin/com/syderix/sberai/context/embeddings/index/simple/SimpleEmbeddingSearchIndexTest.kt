/*
 * Gives the index a three-axis embedding service so that cosine scores can be worked out by hand,
 * and records every text the index asks it to embed. One test ranks the neighbours of a query
 * vector. The other repeats adds, runs an indexing session between onIndexingStart and
 * onIndexingFinish, and then flushes and loads the entries into a fresh instance on the same
 * location.
 */
package com.syderix.sberai.context.embeddings.index.simple

import com.syderix.sberai.context.embeddings.EmbeddingsService
import com.syderix.sberai.context.embeddings.FloatEmbedding
import com.syderix.sberai.context.embeddings.index.IndexKey
import com.syderix.sberai.context.embeddings.index.IndexType
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** The embedding store: nearest neighbours, what is (re-)embedded, indexing sessions and persistence. */
class SimpleEmbeddingSearchIndexTest {
    /**
     * Filled in call order, so it shows which texts were embedded and how often.
     */
    private val embedded = mutableListOf<String>()
    // Each letter a, b, c is an axis; a text's vector counts its letters, normalized.
    private val service = object : EmbeddingsService {
        override fun embed(texts: List<String>) = texts.onEach { embedded += it }.map { t ->
            val v = floatArrayOf(t.count { it == 'a' }.toFloat(), t.count { it == 'b' }.toFloat(), t.count { it == 'c' }.toFloat())
            val norm = kotlin.math.sqrt(v.sumOf { (it * it).toDouble() }).toFloat()
            FloatArray(3) { v[it] / norm }
        }
    }
    /**
     * Each index() call builds a new instance on this same path, which is how the reloaded index
     * sees what flush wrote.
     */
    private val location = Files.createTempDirectory("index").resolve("FILES")
    private fun index() = SimpleEmbeddingSearchIndex(IndexType.FILES, location, null, service)
    private fun key(name: String) = IndexKey(name)

    @Test
    fun `search returns the closest entries above the threshold, most similar first, at most topK`() {
        val index = index()
        index.addEntries(listOf(key("A") to "a", key("B") to "b", key("AB") to "ab", key("AAB") to "aab"))
        // Cosines to (1,0,0) are A 1, AAB 2/√5 ≈ 0.89, AB ≈ 0.71 and B 0. Three pass 0.5, and topK
        // 2 keeps the first two.
        val found = index.findClosest(FloatEmbedding(floatArrayOf(1f, 0f, 0f)), 2, 0.5)
        assertEquals(listOf("A", "AAB"), found.map { it.key.name })
        // Against (1,1,0)/√2, AB scores 1 and AAB 3/√10 ≈ 0.95. Both pass 0.9, but topK 1 leaves
        // only AB.
        assertEquals(listOf(key("AB")), index.findClosest(FloatEmbedding(floatArrayOf(1f, 1f, 0f).map { it / 1.4142135f }.toFloatArray()), 1, 0.9).map { it.key })
    }

    @Test
    fun `only new or changed texts are embedded, a session drops names it did not see, and entries survive flush and load`() {
        val index = index()
        index.addEntries(listOf(key("A") to "a", key("B") to "b"))
        index.addEntries(listOf(key("A") to "a", key("B") to "bc"))
        // A's unchanged text is not sent again, while B's new text "bc" is.
        assertEquals(listOf("a", "b", "bc"), embedded)
        index.onIndexingStart()
        index.addEntries(listOf(key("B") to "bc", key("C") to "c"))
        // A was not added during this session, so finishing the session removes it.
        index.onIndexingFinish()
        assertEquals(listOf("B", "C"), index.export().map { it.first }.sorted())
        index.flush()
        val reloaded = index().apply { load() }
        assertEquals(2, reloaded.getSize())
        // B's "bc" scores 1/√2 ≈ 0.71 against (0,0,1), which is below 0.9, so only C comes back.
        assertEquals(listOf(key("C")), reloaded.findClosest(FloatEmbedding(floatArrayOf(0f, 0f, 1f)), 1, 0.9).map { it.key })
    }
}
