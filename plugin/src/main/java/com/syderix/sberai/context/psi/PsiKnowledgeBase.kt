/*
 * Declares a knowledge base that searches PSI elements by text query and exposes embeddings
 * storage for each index type; search and clear are suspending, so they must be called from a
 * coroutine.
 */
package com.syderix.sberai.context.psi

import com.syderix.sberai.context.embeddings.EmbeddingsStorage
import com.syderix.sberai.context.embeddings.index.IndexKey
import com.syderix.sberai.context.embeddings.index.IndexType

interface PsiKnowledgeBase {

    suspend fun search(query: String, itemsLimit: Int, similarityThreshold: Double): List<PsiElementWithWeight>

    fun getStorage(indexType: IndexType): EmbeddingsStorage<IndexKey>

    suspend fun clear()
}
