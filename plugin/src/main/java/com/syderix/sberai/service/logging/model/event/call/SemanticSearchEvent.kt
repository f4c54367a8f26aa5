package com.syderix.sberai.service.logging.model.event.call

import com.syderix.sberai.service.logging.model.PredictionInfo
import com.syderix.sberai.service.logging.model.event.BasePluginEvent
import java.util.UUID

/**
 * A semantic search: the query, the files found with their scores, the time taken and the index of
 * the result the user picked (null when none was picked).
 */
data class SemanticSearchEvent(
    val query: String,
    val results: List<PredictionInfo>,
    val timeout: Long,
    val index: Int? = null,
) : BasePluginEvent<Map<String, Any?>>(UUID.randomUUID()) {

    override fun extension(): Map<String, Any?> = linkedMapOf(
        "query" to query,
        "results" to results,
        "timeout" to timeout,
        "index" to index,
    )

    override fun toString(): String = "SemanticSearchEvent(extension=${extension()})"
}
