/*
 * Declares an asynchronous store that indexes entities as embeddings, searches them by query text
 * with a result limit and a score threshold, and exports or imports raw vectors paired with
 * strings.
 */
package com.syderix.sberai.context.embeddings

import com.syderix.sberai.context.embeddings.index.ScoredText
import com.syderix.sberai.context.index.entities.IndexableEntity

interface EmbeddingsStorage<T> {
    data class Stats(val size: Long, val estimateMemoryUsage: Long)

    /**
     * Implementations may override this; the default is BATCH_SIZE, which is 20.
     */
    val batchSize: Int
        get() = BATCH_SIZE

    suspend fun startIndexingSession()
    suspend fun finishIndexingSession()
    suspend fun addAbsent(entities: List<IndexableEntity>)
    suspend fun search(query: String, limit: Int, threshold: Double): List<ScoredText>
    suspend fun getStats(): Stats
    suspend fun export(): List<Pair<String, FloatArray>>
    suspend fun `import`(embeddings: List<Pair<String, FloatArray>>)
    suspend fun clear()
    suspend fun close()

    companion object {
        const val INDEXABLE_REPRESENTATION_CHAR_LIMIT = 2048
        const val BATCH_SIZE = 20
    }
}
