/*
 * Collects context for a request by merging the result flows of every retriever chosen for it into
 * one list, then reranks that list remotely before returning it. Search preparation and indexing
 * listeners are passed through to the embeddings indexing service.
 */
package com.syderix.sberai.context

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.syderix.sberai.context.embeddings.SemanticSearchCoroutineScope
import com.syderix.sberai.context.embeddings.index.EmbeddingsIndexingService
import com.syderix.sberai.context.ranker.ContextRanker
import com.syderix.sberai.context.ranker.RemoteContextRanker
import kotlin.time.measureTimedValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

class ProjectContextProviderService(private val project: Project) : ContextProvider {
    private val ranker: ContextRanker = RemoteContextRanker()

    override fun prepareForSearchAsync(): Job {
        // The launched job finishes only after the indexing service's own preparation job is
        // joined, so callers can wait on the returned Job.
        return SemanticSearchCoroutineScope.getScope(project).launch {
            project.serviceAsync<EmbeddingsIndexingService>().prepareForSearch().join()
        }
    }

    override fun addListener(disposable: Disposable, listener: IndexingListener) {
        EmbeddingsIndexingService.getInstance(project).addListener(disposable, listener)
    }

    override suspend fun retrieve(request: ContextRequest): List<ContextElement> {
        val retrievers = ContextRetriever.getContextRetrievers(request)

        val contexts = measureTimedValue {
            // Merged flows are collected concurrently, so list order follows emission order rather
            // than retriever order.
            retrievers
                .map { it.retrieve(request) }
                .merge()
                .toList()
        }

        logger.info("Retrieved ${contexts.value.size} context items, took ${contexts.duration}")

        if (logger.isDebugEnabled) {
            logger.debug("Context items:\n${contexts.value.joinToString("\n") { it.name }}")
        }

        // With nothing retrieved, the ranker is skipped.
        if (contexts.value.isEmpty()) {
            return contexts.value
        }

        // A request with results that is not a ChatContextRequest throws ClassCastException here.
        val rankedContext = measureTimedValue { ranker.rank(request as ChatContextRequest, contexts.value) }
        logger.info("Reranked ${rankedContext.value.size} context items, took ${rankedContext.duration}")
        return rankedContext.value
    }

    companion object {
        private val logger = Logger.getInstance(ContextProvider::class.java)
    }
}
