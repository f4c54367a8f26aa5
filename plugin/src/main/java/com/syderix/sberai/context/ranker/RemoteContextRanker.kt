/*
 * Scores context elements against the user's input with a remote reranker and returns only those
 * scored above a minimum, highest first, each carrying its score. Reranker exceptions are logged
 * rather than thrown.
 */
package com.syderix.sberai.context.ranker

import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.reranker.RerankerService
import com.syderix.sberai.context.ChatContextRequest
import com.syderix.sberai.context.ContextElement

/**
 * Ranks context elements using remote reranker
 */
class RemoteContextRanker : ContextRanker {

    override fun rank(
        request: ChatContextRequest,
        contexts: List<ContextElement>
    ): List<ContextElement> {
        // runCatching covers the client lookup and the remote call, so any exception from either
        // becomes a failure result.
        val result = runCatching {
            val reranker = TellaVanClientService.client.reranker()
            val texts = contexts.map { it.content }
            val response = reranker.rank(
                RerankerService.Request(
                    query = request.userInput,
                    documents = texts
                )
            )
            response
        }

        result.exceptionOrNull()?.let { logger.warnWithDebug(it) }

        // Any reranker failure returns an empty list, dropping every context instead of keeping
        // the input order.
        val resultsContainer = result.getOrNull() ?: return emptyList()

        // Each result's index points back into contexts by position, because texts kept the same
        // order. For example, index 2 with score 0.8 yields contexts[2] copied with relevanceScore
        // 0.8f.
        return resultsContainer
            .results
            .asSequence()
            .filter { it.relevanceScore > MIN_RELEVANCE_SCORE }
            .sortedByDescending { it.relevanceScore }
            .map { it.index to it.relevanceScore }
            .map { contexts[it.first].copy(relevanceScore = it.second.toFloat()) }
            .toList()
    }

    companion object {
        private val logger = Logger.getInstance(RemoteContextRanker::class.java)
        /**
         * Double.MIN_VALUE is the smallest positive double, so the filter drops every score of
         * zero or below.
         */
        private const val MIN_RELEVANCE_SCORE = Double.MIN_VALUE
    }
}
