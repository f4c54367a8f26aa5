/*
 * Holds one semantic search call (query, result count k and similarity threshold) as an immutable
 * value; status and error updates return copies.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.SemanticSearchResult
import com.syderix.sberai.agent.services.ToolCallException
import com.syderix.sberai.widget.TellaVanBundle

/**
 * Вызов инструмента семантического поиска.
 */
data class SemanticSearchToolCall(
    override val id: String,
    val query: String,
    val k: Int,
    val similarityThreshold: Double,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: SemanticSearchResult? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null
) : ToolCall() {

    /**
     * Fixed tool identifier; the getter annotation keeps it out of JSON.
     */
    @get:JsonIgnore
    override val toolName: String = "semantic_search"

    /**
     * Resolved from the message bundle whenever an instance is built, copies included.
     */
    @get:JsonIgnore
    override val toolDisplayName: String = TellaVanBundle.message("giga.code.agent.tool.semantic_search.name")

    /**
     * The copy keeps the query, result and error fields.
     */
    override fun withStatus(status: ToolCallStatus): SemanticSearchToolCall = copy(
        status = status
    )

    /**
     * Both texts come from the exception, and the status stays as it was.
     */
    override fun withError(error: ToolCallException): ToolCall = copy(
        errorMessage = error.message,
        errorDisplayMessage = error.displayMessage
    )
}
