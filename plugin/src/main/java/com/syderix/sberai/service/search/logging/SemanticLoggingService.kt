/*
 * Buffers the latest semantic search as a SemanticSearchEvent and sends it to LoggingService when
 * it is replaced, when a result index is chosen, or when the service is disposed. logSemanticEvent
 * flushes any earlier buffered event first, so each search's event is logged once, either with a
 * chosen index or as it was stored.
 */
package com.syderix.sberai.service.search.logging

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.PredictionInfo
import com.syderix.sberai.service.logging.model.event.call.SemanticSearchEvent
import com.syderix.sberai.service.search.model.SearchModel

@Service
class SemanticLoggingService : Disposable {
    private var semanticSearchEvent: SemanticSearchEvent? = null

    override fun dispose() {
        clear()
    }

    fun logSemanticEvent(
        query: String,
        searchResult: List<SearchModel>,
        timeout: Long
    ) {
        clear()
        // Only filename and probability are kept for logging; row and column are dropped.
        val searchResultLoggingModel =
            searchResult.map { PredictionInfo(it.filename, it.probability) }
        semanticSearchEvent = SemanticSearchEvent(query, searchResultLoggingModel, timeout)
    }

    fun indexSelected(index: Int) {
        // If nothing is buffered, the safe call leaves null, so the index is dropped and clear
        // logs nothing.
        semanticSearchEvent = semanticSearchEvent?.copy(index = index)
        clear()
    }

    fun clear() {
        semanticSearchEvent?.also {
            logSemanticSearchEvent(it)
        }
        semanticSearchEvent = null
    }

    private fun logSemanticSearchEvent(event: SemanticSearchEvent) {
        LoggingService.getInstance().log(event)
    }

    companion object {
        @JvmStatic
        fun getInstance(): SemanticLoggingService =
            ApplicationManager.getApplication().getService(SemanticLoggingService::class.java)
    }
}
