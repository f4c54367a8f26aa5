/*
 * Records one search tool call as an immutable value: an optional path, the pattern, an optional
 * glob and limit, case and multiline flags, status, a structured FileSearchResult and errors.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.FileSearchResult
import com.syderix.sberai.agent.services.ToolCallException
import com.syderix.sberai.widget.TellaVanBundle

data class SearchFilesToolCall(
    override val id: String,
    val path: String?,
    val pattern: String,
    val glob: String? = null,
    val caseInsensitive: Boolean = false,
    val multiline: Boolean = false,
    val limit: Int? = null,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: FileSearchResult? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null,
) : ToolCall() {

    /**
     * Ignoring the getter keeps this fixed name out of the serialized JSON.
     */
    @get:JsonIgnore
    override val toolName: String = "grep_search"

    @get:JsonIgnore
    override val toolDisplayName: String = TellaVanBundle.message("giga.code.agent.tool.grep.name")

    override fun withStatus(status: ToolCallStatus) = copy(status = status)

    /**
     * Returns a copy with both error fields taken from the exception, while status and result are
     * kept.
     */
    override fun withError(error: ToolCallException): ToolCall =
        copy(errorMessage = error.message, errorDisplayMessage = error.displayMessage)
}
